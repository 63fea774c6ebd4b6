/*
 * The two outcomes a blocking showDialog returns: CANCEL or OK.
 */
package com.youku.shamigui;

enum DialogResult
{
	CANCEL,OK
};
