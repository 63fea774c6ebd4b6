package com.youku.shamigui;

import android.os.Looper;

import com.qiniu.android.storage.UploadManager;
import com.youku.shamigui.util.URLContainer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Idles the main looper, with short real sleeps, until done holds (within seconds). */
    public static void await(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
