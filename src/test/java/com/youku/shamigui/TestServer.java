package com.youku.shamigui;

import com.qiniu.android.storage.UploadManager;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;
import java.io.UncheckedIOException;

import server.StubServer;

/**
 * Starts the stub server once per JVM (its base URL is kept in a system property, so every
 * Robolectric sandbox finds it) and points the app's base URLs and the upload address at it.
 */
public class TestServer {
    public static synchronized String start() {
        String base = System.getProperty("stub.server");
        if (base == null) {
            try {
                base = StubServer.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("stub.server", base);
        }
        URLContainer.URL_SHAMIGUI_SQUARE = base;
        URLContainer.URL_SHAMIGUI_SEARCH = base + "sokuadmin/search/";
        URLContainer.URL_QINIU = base + "media/";
        System.setProperty(UploadManager.ADDRESS, base + "upload");
        return base;
    }
}
