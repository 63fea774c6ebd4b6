/*
 * Runs production, snippet production and preview on a 360 by 640 dp screen with native graphics,
 * so bitmaps are really drawn and the video files written are checked with ffprobe. Each test
 * takes the stub server's base URL from TestServer.start and reads its JSON and media back through
 * bytes and json to compare them with what the app uploaded or recorded. Production tests build
 * the extras callers send with produce, start ActivityProduce with start, and wait through
 * produced. produced's until loop runs the main looper one task at a time while real background
 * threads download and transcode. Lower-level tests drive TranscodeUnit, DownloadTask and the
 * blocking dialogs directly, the dialogs on a looper thread of their own through onLoopThread.
 */
package com.youku.shamigui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.util.URLContainer;
import com.youku.shamigui.view.marquee.MarqueeListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Jobs 8-13 on a phone-sized screen: ActivityProduce from words and from snippets,
 * ActivityProduceSnippet, ActivityPreview (play, save, again, share, share to square), with
 * Debian's ffmpeg doing the joins, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ProducePreviewTest {
    /**
     * The application context, used to resolve the string-resource keys of the extras and the
     * app's file directories.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Base URL of the stub server, set before each test; bytes appends relative paths to it.
     */
    private String base;

    @Before
    public void server() {
        base = TestServer.start();
    }

    /** Runs the main looper a task at a time (then each), the clock following real time while idle. */
    private static void until(BooleanSupplier done, Runnable each) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 60 s limit is measured on the shadow clock, not on wall time.
        long end = SystemClock.uptimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            // When nothing is due, the thread sleeps 5 ms of real time so background threads
            // progress, and the shadow clock moves by the same 5 ms so delayed posts become due.
            if (looper.isIdle()) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                // Runs exactly one queued task and then each, which lets callers sample the UI
                // between tasks, for example every percentage the progress text passes through.
                looper.runOneTask();
                each.run();
            }
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        until(done, () -> {});
    }

    /**
     * Absolute http URLs are fetched as they are; anything else is relative to the stub server, so
     * "topics/1/" becomes base plus "topics/1/".
     */
    private byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url.startsWith("http") ? url : base + url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Decodes the body as UTF-8 and parses it as one JSON object, so a body that is not an object
     * throws.
     */
    private JSONObject json(String url) throws Exception {
        return new JSONObject(new String(bytes(url), StandardCharsets.UTF_8));
    }

    /** The duration ffprobe reads from the file, or -1. */
    static double duration(String path) {
        try {
            // ffprobe prints only the container duration in seconds as a bare number, for example
            // about 3.0 for three one-second clips.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            // A non-zero exit, empty output or any exception below yields -1, so callers compare
            // against a positive expectation or test for a value above 0.
            return p.waitFor() == 0 && !out.isEmpty() ? Double.parseDouble(out) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a string extra whose key is the text of a string resource, the way the activities name
     * their extras.
     */
    private String x(Intent intent, int key) {
        return intent.getStringExtra(app.getString(key));
    }

    /** What the callers send: words and director, or a topic's json and its checklist ("1"/"0" each). */
    private Intent produce(String words, String json, String... checked) {
        // A null words value also leaves the director null, and a null json leaves the checklist
        // null, so one helper builds both kinds of start. Example: checked "1", "0" gives
        // {"checklist":[{"checked":"1"},{"checked":"0"}]}.
        return new Intent(app, ActivityProduce.class).putExtra(app.getString(R.string.data_name_intput_words), words)
                .putExtra(app.getString(R.string.data_name_intput_director), words == null ? null : "导演")
                .putExtra("json", json).putExtra("jsonsnippetchecklist", json == null ? null
                        : "{\"checklist\":[" + String.join(",", List.of(checked).stream().map(c -> "{\"checked\":\"" + c + "\"}").toList()) + "]}")
                .putExtra(app.getString(R.string.data_name_intput_type), "cansharetosquare");
    }

    private static Activity start(Intent intent) {
        // setup brings the activity to resumed, so production begins before this returns.
        return Robolectric.buildActivity(ActivityProduce.class, intent).setup().get();
    }

    /** Waits for ActivityProduce to start the preview; returns that Intent. */
    private static Intent produced(Activity produce, Runnable each) throws InterruptedException {
        // peekNextStartedActivity leaves the Intent queued, so getNextStartedActivity below can
        // take it.
        until(() -> shadowOf(produce).peekNextStartedActivity() != null, each);
        Intent next = shadowOf(produce).getNextStartedActivity();
        assertEquals(ActivityPreview.class.getName(), next.getComponent().getClassName());
        // Production finishes itself once it hands over to the preview.
        assertTrue(produce.isFinishing());
        return next;
    }

    private ActivityPreview preview(String words) throws InterruptedException {
        // Runs production without sampling between tasks, then brings the preview up from the
        // Intent production started.
        return Robolectric.buildActivity(ActivityPreview.class, produced(start(produce(words, null)), () -> {})).setup().get();
    }

    /** The text of the tip (CustomToast) in the app's window, or null. */
    private String tip() {
        // Scans each view added directly to the window manager and recognises a tip by a TextView
        // with android.R.id.text1; the first one found wins.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            TextView t = (TextView) v.findViewById(android.R.id.text1);
            if (t != null) return t.getText().toString();
        }
        return null;
    }

    @Test
    public void produceFromWords() throws Exception {
        Activity produce = start(produce("你好，我爱你，对不起", null));
        TextView percent = (TextView) produce.findViewById(R.id.gs_percent);
        Set<String> shown = new LinkedHashSet<>();
        // Each distinct progress text seen between looper tasks is kept, in first-seen order.
        Intent intent = produced(produce, () -> shown.add(percent.getText().toString()));
        // request, 1 and 2 of 3 clips downloaded, all downloaded, joined
        assertTrue(shown.toString(), shown.containsAll(List.of("5", "33", "61", "90", "100")));
        assertEquals(5, ((MarqueeListView) produce.findViewById(R.id.gs_listview)).getCount()); // request, 3 actors, join

        String video = x(intent, R.string.data_name_output_video);
        // The third subtitle starts at 2.0 s below, so three one-second clips give a join of about
        // 3 s.
        assertEquals(3.0, duration(video), 0.2);
        assertEquals("你好，我爱你，对不起", x(intent, R.string.data_name_intput_words));
        assertEquals("导演", x(intent, R.string.data_name_intput_director));
        assertEquals(new File(video).getParent() + "/", x(intent, R.string.data_name_output_video_dir));
        // The subtitled video and snapshot paths come from the video path by swapping the
        // extension, for example x.mp4 to x.st.mp4 and x.jpg.
        assertEquals(video.replace(".mp4", ".st.mp4"), x(intent, R.string.data_name_output_video_subtitle));
        assertEquals(video.replace(".mp4", ".jpg"), x(intent, R.string.data_name_output_video_snap));
        assertArrayEquals(new String[]{"李小帅", "张阿花", "赵大叔"}, intent.getStringArrayExtra(app.getString(R.string.data_name_output_video_actors)));
        // The re-encode command is an ffmpeg concat over a list file, with overwrite allowed.
        assertTrue(x(intent, R.string.rencode_command).startsWith("-y -f concat -safe 0 -i "));
        // The line recorded on the server under lineid keeps the words as its code.
        assertEquals("你好，我爱你，对不起", json("lines/" + x(intent, R.string.lineid) + "/").getString("code"));
        assertEquals("cansharetosquare", x(intent, R.string.data_name_intput_type));
        List<?> subtitles = (List<?>) intent.getSerializableExtra("subtitlelist");
        assertEquals(3, subtitles.size());
        // The third subtitle begins after two one-second clips, and its rendered image file is
        // non-empty.
        assertEquals(2.0, ((StreamInfo.StreamSentence) subtitles.get(2)).timestamp_start, 0);
        assertTrue(new File(((StreamInfo.StreamSentence) subtitles.get(2)).image_local).length() > 0);
    }

    @Test
    public void produceFromSnippets() throws Exception {
        String topic = json("topics/1/").toString(); // snippets C01, C03, C05, C09
        // Checklist 1, 0, 1, 0 keeps the first and third snippets, so two clips give a 2 s video
        // and only their words are joined.
        Intent intent = produced(start(produce(null, topic, "1", "0", "1", "0")), () -> {});
        assertEquals("你好，好久不见再见了，兄弟", x(intent, R.string.data_name_intput_words));
        assertEquals(2.0, duration(x(intent, R.string.data_name_output_video)), 0.2);
    }

    @Test
    public void produceSnippetJoinsIntoItsOutput() throws Exception {
        File out = new File(app.getExternalFilesDir(null), "0.mp4");
        // Deletes any earlier output, so the wait below ends only on a file written by this run.
        out.delete();
        Activity a = Robolectric.buildActivity(ActivityProduceSnippet.class,
                new Intent().putExtra("json", json("topics/1/").toString())).setup().get();
        // A positive duration from ffprobe means the join has finished writing a readable file.
        until(() -> duration(out.getPath()) > 0);
        assertTrue(new File(app.getExternalCacheDir(), "0.st.png").length() > 0);
        assertTrue(new File(app.getExternalFilesDir(null), "0.dt.png").length() > 0);
        // The snippet screen rests at 90 and stays open after its join rather than finishing.
        assertEquals("90", ((TextView) a.findViewById(R.id.gs_percent)).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void previewPlaysSavesAndCloses() throws Exception {
        ActivityPreview p = preview("你好");
        String output = x(p.getIntent(), R.string.data_name_output_video);
        View view = p.findViewById(R.id.activitypreview_videoviewm);
        ShadowVideoView video = shadowOf((VideoView) view);
        assertEquals(output, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) p.findViewById(R.id.videoview_subtitle)).getDrawable()); // the first subtitle
        View play = p.findViewById(R.id.activitypreview_button_play);
        // A down event at (0, 0) pauses playback and reveals the play button; clicking play
        // resumes it and hides the button with GONE.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, play.getVisibility());

        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs(); // a device's camera folder
        TextView save = (TextView) p.findViewById(R.id.activitypreview_textview_savefile);
        save.performClick();
        assertEquals(p.getString(R.string.preview_savedfile), save.getText().toString());
        File[] saved = camera.listFiles();
        // The saved copy must match the produced video byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(output).toPath()), Files.readAllBytes(saved[0].toPath()));
        // A scan broadcast must point at the saved file's own path; it is not enough for one to
        // exist.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && i.getData().getPath().equals(saved[0].getPath())));
        p.findViewById(R.id.activitypreview_textview_again).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void shareFromPreview() throws Exception {
        int before = ShareSDK.shared.size();
        ActivityPreview p = preview("我爱你");
        p.findViewById(R.id.ShareToWeixin).performClick();
        // Sharing uploads first and records the share afterwards, so the wait is on the share list
        // growing.
        until(() -> ShareSDK.shared.size() > before);
        Platform.ShareParams share = ShareSDK.shared.get(before);
        String id = x(p.getIntent(), R.string.lineid);
        assertEquals(Wechat.NAME, share.platform);
        // The share link ends with lines= and the line id, and its image is the picture address
        // the server recorded for that line.
        assertTrue(share.url.endsWith("lines=" + id));
        JSONObject line = json("lines/" + id + "/");
        assertEquals(share.imageUrl, line.getString("picture_addr"));
        File st = new File(x(p.getIntent(), R.string.data_name_output_video_subtitle));
        assertEquals(2.5, duration(st.getPath()), 0.2); // the clip and 1.5 s of the director image
        // The uploaded video is the subtitled file, not the plain join, and it is compared byte
        // for byte with the server's copy, as is the snapshot image.
        assertArrayEquals(Files.readAllBytes(st.toPath()), bytes(line.getString("video_addr")));
        assertArrayEquals(Files.readAllBytes(new File(x(p.getIntent(), R.string.data_name_output_video_snap)).toPath()), bytes(share.imageUrl));
    }

    @Test
    public void aFailedUploadEndsItsDialogAndSharesNothing() throws Exception {
        int before = ShareSDK.shared.size();
        ActivityPreview p = preview("再见");
        // Keeps the configured upload address so that finally can restore it for later tests.
        String address = System.getProperty("qiniu.upload");
        System.setProperty("qiniu.upload", "http://127.0.0.1:1/"); // nothing listens there
        try {
            p.findViewById(R.id.ShareToWeixin).performClick();
            UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
            // The dialog closing on its own shows that the failure ended it.
            until(() -> !dialog.isShowing());
        } finally {
            System.setProperty("qiniu.upload", address);
        }
        // The failed upload recorded no share.
        assertEquals(before, ShareSDK.shared.size());
    }

    @Test
    public void previewSubtitleEndsAndStopsWithTheScreen() throws Exception {
        ActivityController<ActivityPreview> c = Robolectric.buildActivity(ActivityPreview.class, produced(start(produce("你好", null)), () -> {})).setup();
        ActivityPreview p = c.get();
        ImageView subtitle = (ImageView) p.findViewById(R.id.videoview_subtitle);
        VideoView video = (VideoView) p.findViewById(R.id.activitypreview_videoviewm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(subtitle.getDrawable()); // 你好, from 0 s to 1 s
        // Seeking to 1.5 s and letting 300 ms of timer ticks pass clears the first subtitle, which
        // ends at 1 s.
        video.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(subtitle.getDrawable()); // past its end
        video.seekTo(0);
        p.findViewById(R.id.activitypreview_button_play).performClick(); // the timer again
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(subtitle.getDrawable());
        // After destroy the subtitle is cleared by hand; a timer still running would set a
        // drawable again within 300 ms.
        c.pause().stop().destroy();
        subtitle.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(subtitle.getDrawable()); // the timer ended with the screen
    }

    @Test
    public void shareAfterACancelledUploadUploadsAgain() throws Exception {
        int before = ShareSDK.shared.size();
        ActivityPreview p = preview("对不起");
        File st = new File(x(p.getIntent(), R.string.data_name_output_video_subtitle));
        // Deleting the subtitled file makes share burn the subtitles again before uploading.
        st.delete();
        View weixin = p.findViewById(R.id.ShareToWeixin);
        weixin.performClick(); // ffmpeg burns the subtitles; its result waits in the main queue
        long end = System.currentTimeMillis() + 30000;
        // Waits in real time without running the looper, until the file exists and no child
        // process is left, that is, ffmpeg has exited.
        while (!st.exists() || ProcessHandle.current().children().count() > 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        byte[] bytes = Files.readAllBytes(st.toPath());
        assertTrue(st.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", st.getPath()).start().waitFor()); // the upload waits on reading it
        shadowOf(Looper.getMainLooper()).idle(); // the upload starts
        UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Feeding the pipe may fail once the cancelled uploader has closed it; either outcome is
        // accepted.
        try {
            Files.write(st.toPath(), bytes);
        } catch (IOException e) {
            // the cancelled upload stopped reading
        }
        ExecutorService pool = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "fileUploader"), "fixedThreadPool");
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        // Puts a real file back in place of the pipe, so the second share can read it.
        assertTrue(st.delete());
        Files.write(st.toPath(), bytes);
        // 300 ms of looper time must bring no late share from the cancelled attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(before, ShareSDK.shared.size());

        weixin.performClick(); // uploads, then shares
        until(() -> ShareSDK.shared.size() > before);
        Platform.ShareParams share = ShareSDK.shared.get(before);
        JSONObject line = json("lines/" + x(p.getIntent(), R.string.lineid) + "/");
        assertTrue(share.imageUrl.startsWith(URLContainer.URL_QINIU)); // the uploaded snapshot
        assertEquals(share.imageUrl, line.getString("picture_addr"));
        // The server's video equals the bytes first produced, so the second upload sent the whole
        // file.
        assertArrayEquals(bytes, bytes(line.getString("video_addr")));
    }

    @Test
    public void shareToSquare() throws Exception {
        ActivityPreview p = preview("谢谢");
        View square = p.findViewById(R.id.ShareToSquare);
        square.performClick();
        // Without a login, the square button shows a login toast and opens ActivityLogin.
        assertEquals("请登录先", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityLogin.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        // A login answer from the stub server supplies the ghost_hand token and nick name, which
        // are written into the app's global login state.
        JSONObject user = json("sns/oauth2/access_token?code=square13");
        BaseApplication login = BaseApplication.getInstance();
        login.gisLogin = true;
        login.gghosthand = user.getString("ghost_hand");
        login.gusername = user.getString("nick_name");
        square.performClick();
        // Posting to square ends by opening another screen. The line on the server is then owned
        // by the user and counted as forwarded once.
        until(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent intent = shadowOf(p).getNextStartedActivity();
        JSONObject line = json("lines/" + x(p.getIntent(), R.string.lineid) + "/");
        assertEquals(user.getString("nick_name"), line.getString("owner"));
        assertEquals(1, line.getInt("forward"));

        // The Intent opens MainActivity on the tab tagged squard, whose list must in time show the
        // posted words.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("squard", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        View list = main.getSupportFragmentManager().findFragmentByTag("squard").getView();
        until(() -> hasText(list, "谢谢"));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; it stops descending
     * once a match is found.
     */
    private static boolean hasText(View v, String text) {
        boolean found = v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = hasText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void copyJoinReportsItsFramesUpToTheEnd() throws Exception {
        String clip = "{\"video_id\":\"C01\",\"duration\":1.0}";
        // Two one-second phrases are built from an inline answer, and both are pointed below at
        // the same local clip.
        StreamInfo info = StreamInfo.build("", "{\"data\":[{\"phrases\":[" + clip + "," + clip + "]}]}");
        info.output.output_dir = app.getExternalFilesDir(null) + "/";
        info.output.output_video = info.output.output_dir + "join.mp4";
        for (StreamInfo.StreamPhrase phrase : info.phrases) phrase.path_local = new File("stubs/server/media/C01.mp4").getAbsolutePath();
        float[] most = {0};
        String[] result = {null};
        TranscodeUnit unit = new TranscodeUnit();
        unit.setCallback(app, new TranscodeUnit.TranscodeProcessCallback() {
            // Keeps the highest percentage reported, as a fraction where 1.0 means done.
            @Override public void SendTranscodingPercent(float percent) { most[0] = Math.max(most[0], percent); }
            @Override public void onFailure(String log) { result[0] = "failure"; }
            @Override public void onSuccess(String log) { result[0] = "success"; }
        });
        unit.StartCopyVideo(info); // absolute paths in its list
        until(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertEquals(1.0f, most[0], 0.001f); // "frame=   50" of 2 x 25 frames
    }

    @Test
    public void interruptedRunCallsNothingBack() throws Exception {
        String snap = app.getExternalFilesDir(null) + "/snap.jpg";
        List<String> calls = new ArrayList<>();
        TranscodeUnit unit = new TranscodeUnit();
        unit.setCallback(app, new TranscodeUnit.TranscodeProcessCallback() {
            @Override public void SendTranscodingPercent(float percent) { calls.add("progress"); }
            @Override public void onFailure(String log) { calls.add("failure"); }
            @Override public void onSuccess(String log) { calls.add("success"); }
        });
        // Cuts a snapshot in a background process while the looper is not run, so the results stay
        // queued.
        unit.StartCutSnapshot(new File("stubs/server/media/C01.mp4").getAbsolutePath(), snap);
        long end = System.currentTimeMillis() + 20000;
        while (!new File(snap).exists() || ProcessHandle.current().children().count() > 0) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10); // the main looper does not run: its results wait in the queue
        }
        unit.Interrupt(); // as on quit, after the process ended
        Thread.sleep(500); // the worker posts what it still has
        shadowOf(Looper.getMainLooper()).idle();
        // Interrupt must suppress results that were already posted before it, so no progress,
        // success or failure reaches the callback.
        assertEquals(List.of(), calls);
    }

    @Test
    public void aTranscodeStartedWhileAnotherRunsFails() throws Exception {
        String clip = new File("stubs/server/media/C01.mp4").getAbsolutePath();
        List<String> calls = new ArrayList<>();
        // Two units start cutting at once, and the second is refused while the first one's process
        // runs.
        for (String name : new String[]{"first", "second"}) {
            TranscodeUnit unit = new TranscodeUnit();
            unit.setCallback(app, new TranscodeUnit.TranscodeProcessCallback() {
                @Override public void SendTranscodingPercent(float percent) {}
                @Override public void onFailure(String log) { calls.add(name + " failure"); }
                @Override public void onSuccess(String log) { calls.add(name + " success"); }
            });
            unit.StartCutSnapshot(clip, app.getExternalFilesDir(null) + "/" + name + ".jpg");
        }
        until(() -> calls.size() == 2);
        // The second unit's failure arrives first because it is refused straight away; the first
        // succeeds later.
        assertEquals(List.of("second failure", "first success"), calls);
    }

    @Test
    public void stoppedOrFailedDownloadFinishesNothing() throws Exception {
        File dir = new File(app.getExternalCacheDir(), "stopped");
        List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { codes.add(msg.what); }
        };
        DownloadTask stopped = download(handler, base + "media/C01.mp4", dir);
        stopped.Interrupt(); // stopped before its first block
        stopped.run();
        // Interrupted before running, the task leaves no output file, whose name is the URL's file
        // name with .mp4 added.
        assertFalse(new File(dir, "C01.mp4.mp4").exists());

        DownloadTask failed = download(handler, base + "media/none.mp4", dir);
        failed.run();
        // Interrupt runs on a daemon thread joined for at most 5 s, so an Interrupt that blocks
        // fails the assertion instead of hanging the test.
        Thread interrupt = new Thread(failed::Interrupt);
        interrupt.setDaemon(true);
        interrupt.start();
        interrupt.join(5000);
        assertFalse("Interrupt returns after a failed run", interrupt.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 3), codes); // start of the stopped one, failure of the other
    }

    private static DownloadTask download(Handler handler, String url, File dir) {
        // Builds a task that reports to handler under index 0 and downloads into dir, with
        // dir/tmp/ as its temp path; it is not run here.
        DownloadTask task = new DownloadTask();
        task.SetHandler(0, handler);
        task.SetFileURL(url, dir.getPath() + "/");
        task.SetTempPath(dir.getPath() + "/tmp/");
        return task;
    }

    @Test
    public void errorsShowTheirTipAndClose() throws Exception {
        // Each case pairs a start Intent with the tip it must end in; a null Intent means the
        // search address is broken first.
        Object[][] cases = {
                {produce("哈哈", null), R.string.error_produce_search_useless_data}, // -502: no clip says it
                {produce(null, "{\"snippets\":[{\"name\":\"" + base + "media/none.mp4\"}]}"), R.string.error_produce_download_fail}, // -510
                {produce(null, "{\"snippets\":[{\"name\":\"" + base + "topics/1\"}]}"), R.string.error_produce_transcode_fail}, // -520: no video
                {null, R.string.error_produce_search_request_fail}, // -500: the request fails
        };
        for (Object[] c : cases) {
            // Points the square address at a missing path so the search request fails; the static
            // change stays in place for the rest of the loop.
            if (c[0] == null) URLContainer.URL_SHAMIGUI_SQUARE = base + "missing/";
            Activity a = start(c[0] == null ? produce("你好", null) : (Intent) c[0]);
            cancelDialog(a, R.id.cancelproduce_ok_textview); // 继续制作: it goes on
            assertFalse(a.isFinishing());
            // The error tip appears in the window, and the activity then finishes by itself.
            until(() -> tip() != null);
            assertEquals(app.getString((Integer) c[1]), tip());
            until(a::isFinishing);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the tip goes
        }
        Activity a = start(produce("你好", null));
        cancelDialog(a, R.id.cancelproduce_cancel_textview); // 停止制作
        // The stop button finishes production at once.
        assertTrue(a.isFinishing());
    }

    /**
     * Builds and shows a blocking dialog (show) on a looper thread of its own, whose nested loop then
     * runs tap: what show returned, or "stuck" if that loop still ran seconds later (it is then quit).
     */
    static Object onLoopThread(java.util.concurrent.Callable<DialogResult> show, Runnable tap) throws Exception {
        Object[] out = {null};
        Looper[] looper = {null};
        Thread thread = new Thread(() -> {
            Looper.prepare();
            looper[0] = Looper.myLooper();
            // tap is posted before show runs, so it executes inside show's nested loop once that
            // loop starts.
            new android.os.Handler().post(tap);
            try {
                out[0] = show.call();
            } catch (Exception e) {
                out[0] = e;
            }
        });
        thread.start();
        // Waits 10 s; a thread still alive after that means the dialog's loop never returned.
        thread.join(10000);
        boolean stuck = thread.isAlive();
        // Quitting the looper ends the nested loop, so the second join can return.
        if (stuck) looper[0].quit();
        thread.join();
        // An exception from show is returned as the result rather than thrown.
        return stuck ? "stuck" : out[0];
    }

    @Test
    public void shareSheetEndDialogEndsShowDialog() throws Exception { // the share sheet's loop needs PAUSED, as here
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        DialogShare[] sheet = {null};
        // endDialog(OK), run from inside the sheet's own loop, must make showDialog return OK.
        assertEquals(DialogResult.OK, onLoopThread(() -> (sheet[0] = new DialogShare(a, "PGC", "1", "", "", "", "", null,
                R.style.testStyle, true, BaseApplication.getInstance())).showDialog(), () -> sheet[0].endDialog(DialogResult.OK)));
    }

    @Test
    public void blockingCancelDialogEndsOnATapBesideItsButtons() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CancelProduceDialog[] dialog = {null};
        // A tap on the menu area beside the buttons must end showDialog with OK and hide the
        // dialog.
        assertEquals(DialogResult.OK, onLoopThread(() -> (dialog[0] = new CancelProduceDialog(a)).showDialog(),
                () -> dialog[0].findViewById(R.id.cancelproduce_menu).performClick()));
        assertFalse(dialog[0].isShowing());
    }

    /** Taps the caption's cancel, which opens the dialog, then one of its buttons, which closes it. */
    private static void cancelDialog(Activity a, int button) {
        View cancel = a.findViewById(R.id.caption_cancel);
        // The caption's cancel must be visible while production runs.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }
}
