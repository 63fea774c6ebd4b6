/*
 * Runs FFmpeg.execute against the system ffmpeg under Robolectric and checks the order of
 * callbacks. run starts a command and then, every 50 ms for at most 600 rounds (about 30 seconds),
 * drains the paused main looper so posted callbacks are delivered, stopping once finish is
 * recorded. Result writes each callback as a word and folds any run of progress lines into one, so
 * the expected strings do not depend on how many lines ffmpeg prints.
 */
package com.youku.libffmpeg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** FFmpeg running Debian's ffmpeg: a real concat of two clips, and a failing input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FFmpegTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static class Result extends ExecuteBinaryResponseHandler {
        String events = "";
        String message;

        @Override public void onStart() { events += "start "; }
        @Override public void onProgress(String s) { if (!events.endsWith("progress ")) events += "progress "; }
        @Override public void onSuccess(String s) { events += "success "; message = s; }
        @Override public void onFailure(String s) { events += "failure "; message = s; }
        @Override public void onFinish() { events += "finish"; }
    }

    private Result run(String... cmd) throws Exception {
        Result result = new Result();
        // execute never reads its outputFile argument, so null is enough here.
        FFmpeg.getInstance(RuntimeEnvironment.getApplication()).execute(cmd, result, null);
        for (int i = 0; i < 600 && !result.events.endsWith("finish"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private String clip(String name) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // Makes half a second of a 64 by 48 test pattern at 10 frames per second, so both concat
        // inputs share one codec and size; inheritIO shows ffmpeg's own errors in the test output.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
                "-t", "0.5", "-pix_fmt", "yuv420p", path).inheritIO().start().waitFor());
        return path;
    }

    @Test
    public void concatOfTwoClipsSucceeds() throws Exception {
        File list = tmp.newFile("filelist.txt");
        // The concat list names each clip on its own line, and -safe 0 lets it hold absolute
        // paths.
        Files.writeString(list.toPath(), "file '" + clip("a.mp4") + "'\r\nfile '" + clip("b.mp4") + "'\r\n");
        File out = new File(tmp.getRoot(), "out.mp4");
        Result r = run("-y", "-f", "concat", "-safe", "0", "-i", list.getPath(), "-codec", "copy", out.getPath());
        assertEquals("start progress success finish", r.events);
        assertTrue(out.length() > 0);
    }

    @Test
    public void badInputFails() throws Exception {
        Result r = run("-y", "-i", new File(tmp.getRoot(), "missing.mp4").getPath(), new File(tmp.getRoot(), "x.mp4").getPath());
        assertEquals("start progress failure finish", r.events);
        // ffmpeg's error names the missing input, and the whole output reaches onFailure as its
        // message.
        assertTrue(r.message.contains("missing.mp4"));
    }
}
