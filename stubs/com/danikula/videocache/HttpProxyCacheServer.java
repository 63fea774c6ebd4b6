// Stands in for videocache's HttpProxyCacheServer: nothing is cached, getProxyUrl returns the URL given.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public String getProxyUrl(String url) {
        return url;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder maxCacheSize(long maxSize) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }
}
