/*
 * An empty class with no fields or methods.
 */
package com.youku.shamigui.ui.widget;

public class CommonBackground
{
}
