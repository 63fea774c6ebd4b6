/*
 * Lazily builds one shared HttpProxyCacheServer capped at 1 GiB (1024*1024*1024 bytes); only the
 * first call's Context is used.
 */
package com.youku.shamigui.util;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class VideoCacheProxy {
    private static HttpProxyCacheServer proxyCacheServer;

    public static HttpProxyCacheServer getInstance(Context ctx) {
        if(proxyCacheServer == null)
            proxyCacheServer = new HttpProxyCacheServer.Builder(ctx).maxCacheSize(1024*1024*1024).build();
        return proxyCacheServer;
    }



}
