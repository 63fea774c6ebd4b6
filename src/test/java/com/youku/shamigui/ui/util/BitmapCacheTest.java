/*
 * Builds a subtitle bitmap and a director-card bitmap through BitmapCache under Robolectric's
 * native graphics mode, saves each into a per-test temporary folder, and checks the result. The
 * subtitle test checks only the saved PNG's dimensions. The director test first probes pixels of
 * the in-memory bitmap and then checks the saved file's size. The pngSize helper reads the PNG
 * header bytes directly, so the test can get a size without decoding the image.
 */
package com.youku.shamigui.ui.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** The subtitle and director PNG files that ffmpeg overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Width and height from the PNG's IHDR, after checking the signature. */
    private static int[] pngSize(File file) throws Exception {
        // A PNG starts with an 8-byte signature, read here as two big-endian ints, then the first
        // chunk's 4-byte length (skipped), its IHDR type, and width then height. DataInputStream
        // reads big-endian, matching the PNG layout.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            assertEquals(0x89504E47, in.readInt());
            assertEquals(0x0D0A1A0A, in.readInt());
            in.readInt();
            assertEquals(0x49484452, in.readInt());
            return new int[]{in.readInt(), in.readInt()};
        }
    }

    @Test
    public void subtitleIsPngOfScaledWidth() throws Exception {
        // The cache/ subfolder does not exist yet, so the test relies on save creating the
        // directory it is given before writing the file.
        String dir = tmp.getRoot() + "/cache/";
        BitmapCache cache = BitmapCache.buildSubtitle(375, 750, 420, "床前明月光", 18f, 14f, 250, Color.WHITE, 7f, 7f, Color.BLACK);
        cache.save(dir, dir + "0.st.png");
        cache.release();
        int[] size = pngSize(new File(dir + "0.st.png"));
        assertEquals(500, size[0]);
        // Height depends on font rendering, so only bounds are asserted, not an exact value.
        assertTrue(size[1] > 28 && size[1] < 200);
    }

    @Test
    public void directorCardIsPngOfVideoSize() throws Exception {
        String dir = tmp.getRoot() + "/";
        Bitmap logo = Bitmap.createBitmap(20, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        BitmapCache cache = BitmapCache.buildDirector2(375, 640, 360, Color.BLACK, Color.BLUE, Color.GREEN, "导演", "张三",
                123, 18, 18, 14, logo, 55, 143, 51);
        // The probes read the bitmap before save, so they test drawing rather than PNG encoding;
        // the blue and green points sit 5 pixels either side of x=320 on one row.
        assertEquals(Color.RED, cache.bitmap.getPixel(320, 136));
        assertEquals(Color.BLUE, cache.bitmap.getPixel(315, 213));
        assertEquals(Color.GREEN, cache.bitmap.getPixel(325, 213));
        cache.save(dir, dir + "0.dt.png");
        // Unlike the subtitle, whose saved width differs from the widths passed in, the card keeps
        // the 640 by 360 size it was built with.
        assertArrayEquals(new int[]{640, 360}, pngSize(new File(dir + "0.dt.png")));
    }
}
