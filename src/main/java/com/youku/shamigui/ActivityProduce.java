/*
 * Exposes the produce screen under this name, adding nothing to ActivityProduceExt.
 */
package com.youku.shamigui;

public class ActivityProduce extends ActivityProduceExt {}
