/*
 * Drives the older screens one after another under Robolectric, so EditActivity's send builds the
 * Intent that starts ProduceActivity, and ProduceActivity's finished run builds the Intent for
 * PreviewActivity. The produce and preview helpers chain these by taking each activity's next
 * started Intent rather than building one by hand. TestServer.start runs before every test, and
 * the share test reads uploads back from its media path. The main looper stays paused and is moved
 * on only through idle, so timers, delayed loads and tips advance just as far as a test asks.
 * Other tests exercise the setting, dialect and short-video screens, FlowView tips and TimerTask
 * on their own.
 */
package com.youku.shamigui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.ui.util.Util;
import com.youku.shamigui.ui.util.task.TimerTask;
import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.view.FlowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The older flow (edit -> produce -> preview, and the director setting), the dialect screen and
 * the short-video screen; each screen is started by the Intent the previous one builds.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderFlowTest {
    /**
     * Starts the stub server before each test. The preview share test calls start again later only
     * to get the base URL, so a repeated call must not disturb the running server.
     */
    @Before
    public void server() {
        TestServer.start();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs each task that falls due in that
     * span; posts scheduled later stay queued.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The cast means the id must name a TextView or a subclass such as EditText or Button.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the EditText's text watchers, so counters and button states react as if the
     * words were typed.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Sends one event straight to the view at its local point (1, 1), bypassing the window's
     * hit-testing, so it works whether or not the view is laid out on screen.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** A finger on the view's middle, through the window; it can only touch what lies on the screen. */
    private static void tap(View v) {
        // Lets pending layout and posted work settle first, so the location read below is current.
        idle(100);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        // Example: a 100 by 40 view at (20, 300) in the window gets the finger at (70, 320).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Fails the test if the view is hidden or its centre lies below the root's height, that
        // is, off the bottom of the window.
        assertTrue(v.isShown() && y < root.getHeight());
        long t = SystemClock.uptimeMillis();
        // Both events go to the root, so hit-testing picks the target as a real finger would; down
        // and up share one timestamp, which makes a zero-length press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity in the returned
     * controller is already on screen.
     */
    private static ActivityController<EditActivity> edit() {
        return Robolectric.buildActivity(EditActivity.class).setup();
    }

    /** Types the words in EditActivity, sends them and runs the ProduceActivity that send opens. */
    private static ProduceActivity produce(String words) throws InterruptedException {
        EditActivity edit = edit().get();
        type(edit, R.id.text_input, words);
        edit.findViewById(R.id.button_send).performClick();
        // getNextStartedActivity also removes the Intent from the shadow's queue, so a later call
        // sees only newer starts.
        Intent intent = shadowOf(edit).getNextStartedActivity();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class, intent).setup().get();
        // Polls until ProduceActivity finishes itself, with 60 as the limit. It finishes after
        // failing as well as after starting the preview, so callers check which happened.
        TestServer.await(produce::isFinishing, 60);
        return produce;
    }

    /** Produces the words and starts the PreviewActivity that ProduceActivity opens. */
    private static PreviewActivity preview(String words) throws InterruptedException {
        // The preview gets exactly the extras production wrote, because it is started from the
        // Intent ProduceActivity started.
        ProduceActivity produce = produce(words);
        return Robolectric.buildActivity(PreviewActivity.class, shadowOf(produce).getNextStartedActivity()).setup().get();
    }

    @Test
    public void edit_sendsAndAsksBeforeExit() {
        EditActivity edit = edit().get();
        // Without this wait, button_random would act before any entry exists.
        idle(200); // the random entries load after 100 ms
        edit.findViewById(R.id.button_random).performClick();
        String words = text(edit, R.id.text_input);
        // The random entry must be non-empty and within the 30-character limit that the counter
        // test also uses.
        assertTrue(words.length() > 0 && words.length() <= 30);
        edit.findViewById(R.id.button_send).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(ProduceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(words, intent.getStringExtra(edit.getString(R.string.data_name_intput_words)));

        // Back does not leave at once; it shows the FlowView tip asking whether to exit.
        edit.onBackPressed();
        View tips = edit.findViewById(R.id.gs_flowtips);
        assertTrue(tips.isShown());
        assertEquals(edit.getString(R.string.flowtips_exit), text(edit, R.id.gs_flowtips_select_words));
        // Tapping the tip itself rather than a button makes the FlowView shake instead of closing.
        tips.performClick();
        // Walks up from the tip to the enclosing FlowView, whose layout margins carry the shake.
        View flow = tips;
        while (!(flow instanceof FlowView)) flow = (View) flow.getParent();
        boolean shaken = false;
        // Samples the left margin ten times, 40 ms apart, 400 ms in all. Any negative sample shows
        // the view moved left during the shake.
        for (int i = 0; i < 10; i++, idle(40)) {
            shaken |= ((ViewGroup.MarginLayoutParams) flow.getLayoutParams()).leftMargin < 0;
        }
        assertTrue(shaken);
        // The left button cancels and hides the tip. A second back followed by the right button
        // exits and finishes the activity.
        edit.findViewById(R.id.gs_flowtips_select_button_left).performClick(); // cancel
        assertFalse(tips.isShown());
        edit.onBackPressed();
        edit.findViewById(R.id.gs_flowtips_select_button_right).performClick(); // exit
        assertTrue(edit.isFinishing());
    }

    @Test
    public void edit_exitPromptOutlivesAnEarlierTipsTimer() {
        EditActivity edit = edit().get();
        View tips = edit.findViewById(R.id.gs_flowtips);
        View flow = tips;
        while (!(flow instanceof FlowView)) flow = (View) flow.getParent();
        boolean[] finished = {false};
        ((FlowView) flow).showTips("稍等", 500, result -> finished[0] = true);
        edit.onBackPressed(); // the exit prompt, before the tip's 500 ms end
        // 600 ms passes the first tip's end. The prompt still showing and the callback not having
        // run show that the old timer no longer acts on the new tip.
        idle(600);
        assertTrue(tips.isShown());
        assertFalse(finished[0]);
    }

    @Test
    public void edit_counterHasThreeStates() {
        EditActivity edit = edit().get();
        View send = edit.findViewById(R.id.button_send);
        // 14 characters leave 30 - 14 = 16, send is visible, and the right button shows its clear
        // label.
        type(edit, R.id.text_input, "你好今天太好了没问题谢谢再见");
        assertEquals(edit.getString(R.string.edit_chars_left, 16), text(edit, R.id.text_number));
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(edit.getString(R.string.edit_clear), text(edit, R.id.button_right));
        // 33 characters are 3 over the 30 limit, so the counter shows 3 over and send is hidden.
        type(edit, R.id.text_input, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三");
        assertEquals(edit.getString(R.string.edit_chars_over, 3), text(edit, R.id.text_number));
        assertEquals(View.INVISIBLE, send.getVisibility());
        // While text is present, button_random acts as clear. Afterwards the counter is back to 30
        // left and the right button to its random label.
        edit.findViewById(R.id.button_random).performClick(); // clear
        assertEquals("", text(edit, R.id.text_input));
        assertEquals(edit.getString(R.string.edit_chars_left, 30), text(edit, R.id.text_number));
        // Send stays hidden on empty input too, so it shows only for 1 to 30 characters.
        assertEquals(View.INVISIBLE, send.getVisibility());
        assertEquals(edit.getString(R.string.edit_randomake), text(edit, R.id.button_right));
    }

    @Test
    public void setting_savesDirectorOfFiveCharacters() {
        ActivityController<EditActivity> controller = edit();
        EditActivity edit = controller.get();
        // The first pass confirms a long name. The second types another name and then backs out,
        // and both passes must leave the first name in place.
        for (boolean confirm : new boolean[]{true, false}) {
            edit.findViewById(R.id.button_director).performClick();
            Intent intent = shadowOf(edit).getNextStartedActivity();
            // Edit is paused and stopped as when another screen covers it, and restarted after the
            // result, so onActivityResult runs before onResume as on a device.
            controller.pause().stop();
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
            // Eight characters are typed, and the saved signature keeps only the first five.
            type(setting, R.id.Setting_Director, confirm ? "张三李四王五赵六" : "钱七");
            setting.findViewById(confirm ? R.id.button_random : R.id.back).performClick();
            assertTrue(setting.isFinishing());
            // Delivers the setting's result code and Intent to edit for the same request Intent it
            // started with.
            shadowOf(edit).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
            controller.restart().start().resume();
            // In the second pass this still shows the five characters from the first, so leaving
            // with back keeps the earlier value.
            assertEquals(edit.getString(R.string.edit_director_signature_ext, "张三李四王"), text(edit, R.id.button_director));
        }
        type(edit, R.id.text_input, "晚安");
        edit.findViewById(R.id.button_send).performClick();
        Intent produce = shadowOf(edit).getNextStartedActivity();
        // The trimmed name also travels to production as the director extra.
        assertEquals("张三李四王", produce.getStringExtra(edit.getString(R.string.data_name_intput_director)));
    }

    @Test
    public void produce_joinsClipsAndOpensPreview() throws Exception {
        ProduceActivity produce = produce("你好，我爱你");
        Intent intent = shadowOf(produce).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("你好，我爱你", intent.getStringExtra(produce.getString(R.string.data_name_intput_words)));
        // The actor names for the matched clips, in clip order.
        assertArrayEquals(new String[]{"李小帅", "张阿花"},
                intent.getStringArrayExtra(produce.getString(R.string.data_name_output_video_actors)));
        String video = intent.getStringExtra(produce.getString(R.string.data_name_output_video));
        assertEquals(ProducePreviewTest.duration(video.replace(".st.mp4", ".mp4")) + 1.5, ProducePreviewTest.duration(video), 0.2); // the subtitled join and the director card
        // Each output file named in the Intent must exist and be non-empty.
        for (int key : new int[]{R.string.data_name_output_video, R.string.data_name_output_video_subtitle,
                R.string.data_name_output_video_snap}) {
            assertTrue(new File(intent.getStringExtra(produce.getString(key))).length() > 0);
        }
    }

    @Test
    public void produce_failsOnWordsWithoutClipAndQuits() throws Exception {
        // These words match no clip, so production fails and shows its failure tip without
        // starting the preview.
        ProduceActivity produce = produce("啊啊啊");
        assertEquals(produce.getString(R.string.flowtips_fail_produce), text(produce, R.id.gs_flowtips_tipsonly));
        assertNull(shadowOf(produce).getNextStartedActivity());
        // A fresh ProduceActivity is built with the same Intent because the first is already
        // finishing; its quit button must finish it as well.
        produce = Robolectric.buildActivity(ProduceActivity.class, produce.getIntent()).setup().get();
        produce.findViewById(R.id.button_quit).performClick();
        assertTrue(produce.isFinishing());
    }

    @Test
    public void produce_quitDuringTheSearchStartsNoDownload() throws Exception {
        EditActivity edit = edit().get();
        type(edit, R.id.text_input, "你好");
        edit.findViewById(R.id.button_send).performClick();
        ActivityController<ProduceActivity> controller = Robolectric.buildActivity(ProduceActivity.class, shadowOf(edit).getNextStartedActivity()).setup();
        ProduceActivity produce = controller.get();
        idle(100); // the search request goes out
        produce.findViewById(R.id.button_quit).performClick();
        // Tears the activity down while the search answer is still on its way.
        controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 30000;
        // The private mStreamIndex is polled with a 30 s wall-clock limit, because the answer is
        // handled on another thread while the looper stands still.
        while ((int) ReflectionHelpers.getField(produce, "mStreamIndex") != 0) { // its answer is read
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The joined file's path comes from the stream info built from the answer. Deleting the
        // file means any later join would have to create it anew.
        File joined = new File(((StreamInfo) ReflectionHelpers.getField(produce, "mStreamInfo")).output.output_video);
        joined.delete();
        // For up to about 3 s, runs the looper and sleeps in turn, giving any download or join
        // posted after quitting the chance to write the file.
        for (int i = 0; i < 30 && !joined.exists(); i++, Thread.sleep(100)) idle(100);
        assertFalse(joined.exists()); // no clip was downloaded and joined
    }

    @Test
    public void preview_playsSavesSharesAndCloses() throws Exception {
        PreviewActivity preview = preview("谢谢");
        String video = preview.getIntent().getStringExtra(preview.getString(R.string.data_name_output_video));
        ShadowVideoView player = shadowOf((VideoView) preview.findViewById(R.id.activitypreview_videoviewm));
        assertEquals(video, player.getVideoPath());
        // The preview starts playing the produced video as soon as it opens.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // A touch-down on the video pauses playback, and the play button resumes it.
        touch(preview.findViewById(R.id.activitypreview_videoviewm), MotionEvent.ACTION_DOWN);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        preview.findViewById(R.id.activitypreview_button_play).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        assertTrue(camera.mkdirs()); // the folder a device's camera app keeps
        // Save copies the video into the Camera folder and changes its own label to the saved
        // text.
        preview.findViewById(R.id.activitypreview_textview_savefile).performClick();
        assertEquals(preview.getString(R.string.preview_savedfile), text(preview, R.id.activitypreview_textview_savefile));
        File[] saved = camera.listFiles();
        // The folder was just created empty, so its first entry is the copy, and its size must
        // equal the produced video's.
        assertEquals(new File(video).length(), saved[0].length());
        // The first broadcast must be the media scan request, so the gallery can see the copy.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(preview.getApplication()).getBroadcastIntents().get(0).getAction());

        // Remembers how many shares were recorded before, so the new share is the entry at that
        // index.
        int shares = ShareSDK.shared.size();
        preview.findViewById(R.id.ShareToWeixin).performClick();
        TestServer.await(() -> ShareSDK.shared.size() > shares, 60);
        Platform.ShareParams share = ShareSDK.shared.get(shares);
        assertEquals(Wechat.NAME, share.platform);
        String page = "http://share.example/h5?vid=";
        assertTrue(share.url.startsWith(page));
        // With the id cut from the share link, both uploaded files are fetched back from the stub
        // server's media path.
        String vid = share.url.substring(page.length()); // the uploads are <vid>.mp4 and <vid>.jpg
        for (String file : new String[]{video, preview.getIntent().getStringExtra(preview.getString(R.string.data_name_output_video_snap))}) {
            String name = vid + file.substring(file.lastIndexOf('.'));
            try (InputStream in = new URL(TestServer.start() + "media/" + name).openStream()) {
                // Byte counts must equal the local video and snapshot, showing the whole files
                // were uploaded.
                assertEquals(new File(file).length(), in.readAllBytes().length);
            }
        }

        // Again finishes the preview, returning to the earlier screen.
        preview.findViewById(R.id.activitypreview_textview_again).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void preview_cancelledUploadSendsAndSharesNothing() throws Exception {
        PreviewActivity preview = preview("谢谢");
        File video = new File(preview.getIntent().getStringExtra(preview.getString(R.string.data_name_output_video)));
        byte[] bytes = Files.readAllBytes(video.toPath());
        // Replacing the video with a named pipe makes the uploader block on its first read. That
        // leaves time to cancel before any chunk is sent.
        assertTrue(video.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", video.getPath()).start().waitFor()); // the upload waits on reading it

        int shares = ShareSDK.shared.size();
        preview.findViewById(R.id.ShareToWeixin).performClick();
        UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Writing the saved bytes into the pipe releases the blocked reader after the cancel.
        Files.write(video.toPath(), bytes);
        // Reads the uploader's private thread pool. awaitTermination returns true only once the
        // pool has been shut down and its tasks have ended within 30 s.
        ExecutorService pool = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "fileUploader"), "fixedThreadPool");
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        idle(100);
        assertEquals("0", ((TextView) dialog.findViewById(R.id.tv_uploadPercent)).getText().toString()); // no chunk was sent
        // No share was recorded, so the cancelled upload did not reach the share step.
        assertEquals(shares, ShareSDK.shared.size());
    }

    @Test
    public void background_timerRunsAgainAfterCancelAndBegin() {
        int[] runs = {0};
        TimerTask timer = new TimerTask() {
            @Override public void execute() { runs[0]++; }
        };
        timer.setHandler(new Handler(Looper.getMainLooper()));
        // Runs are counted over 100 ms of looper time, which must produce at least one.
        timer.begin(0, 20);
        idle(100);
        timer.cancel(); // as the background's cancel, then begin again
        int before = runs[0];
        assertTrue(before > 0);
        // A second begin after cancel must schedule runs again; a timer left cancelled would leave
        // the count unchanged.
        timer.begin(0, 20);
        idle(100);
        assertTrue(runs[0] > before);
        timer.cancel();
    }

    @Test
    public void dialect_finishKeepsChoiceAndReturnLeavesIt() {
        // Starts from the first dialect, so the first pass sees it checked.
        Profiler.DialectTypeValue = Profiler.DIALECT_PUTONGHUA;
        // The first pass picks the other dialect and confirms with finish. The second picks the
        // first one again but leaves with return, so the stored choice must stay the other
        // dialect.
        for (boolean finish : new boolean[]{true, false}) {
            ActivityDialect dialect = Robolectric.buildActivity(ActivityDialect.class).setup().get();
            View putonghua = dialect.findViewById(R.id.dialect_lang_putonghua);
            View dongbeihua = dialect.findViewById(R.id.dialect_lang_dongbeihua);
            assertTrue(((ActivityDialect.DialectLang) (finish ? putonghua : dongbeihua)).isChecked());
            // Taps the option's icon through the window, so the icon must be on screen for tap to
            // accept it.
            tap((finish ? dongbeihua : putonghua).findViewById(android.R.id.icon));
            assertFalse(((ActivityDialect.DialectLang) (finish ? putonghua : dongbeihua)).isChecked());
            dialect.findViewById(finish ? R.id.caption_finish : R.id.caption_return).performClick();
            assertTrue(dialect.isFinishing());
            // Profiler holds the choice in a static field, so both passes read the same value.
            assertEquals(Profiler.DIALECT_DONGBEIHUA, Profiler.DialectTypeValue);
        }
    }

    @Test
    public void shortVideo_returnsPathsAfterASecondElseTooShort() {
        // Holds the shoot button for 1000 ms and then for 500 ms; only the first is long enough to
        // return a result.
        for (long held : new long[]{1000, 500}) {
            ActivityShortVideo activity = Robolectric.buildActivity(ActivityShortVideo.class).setup().get();
            View shoot = activity.findViewById(R.id.shoot_button);
            // The long click starts recording, and the looper time that passes before the finger
            // lifts is the recording length.
            shoot.performLongClick();
            idle(held);
            // Lifting the finger ends recording and finishes the activity in both cases.
            touch(shoot, MotionEvent.ACTION_UP);
            assertTrue(activity.isFinishing());
            Intent result = shadowOf(activity).getResultIntent();
            if (held == 1000) {
                assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
                String video = result.getStringExtra("videoPath"); // MovieRecorderView's file
                // The video lies under the app's external cache directory with an .mp4 name, and
                // the thumbnail file is non-empty.
                assertTrue(video.startsWith(Util.getExternalCacheDir(activity)) && video.endsWith(".mp4"));
                assertTrue(new File(result.getStringExtra("thumbPath")).length() > 0);
            } else {
                // A recording that is too short returns no result Intent, only the smallTime
                // toast.
                assertNull(result);
                assertEquals(activity.getString(R.string.smallTime), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
