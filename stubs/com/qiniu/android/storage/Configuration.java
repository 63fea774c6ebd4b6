// Stands in for the qiniu client's Configuration: chunk size and timeouts are used; every file goes as one form.
package com.qiniu.android.storage;

import com.qiniu.android.common.Zone;

public final class Configuration {
    final int chunkSize;
    final int connectTimeout;
    final int responseTimeout;

    private Configuration(Builder builder) {
        chunkSize = builder.chunkSize;
        connectTimeout = builder.connectTimeout;
        responseTimeout = builder.responseTimeout;
    }

    public static class Builder {
        private int chunkSize = 256 * 1024;
        private int connectTimeout = 10;
        private int responseTimeout = 60;

        public Builder chunkSize(int size) {
            chunkSize = size;
            return this;
        }

        /**
         * The threshold is ignored, unlike the qiniu client, where larger files are uploaded in
         * chunks.
         */
        public Builder putThreshhold(int size) {
            return this;
        }

        public Builder connectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder responseTimeout(int seconds) {
            responseTimeout = seconds;
            return this;
        }

        public Builder zone(Zone zone) {
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
