/*
 * Drives the app's two launcher entry points under Robolectric, against the stub server started
 * before each test. launch builds a screen from a MAIN/LAUNCHER intent. next advances the main
 * looper two seconds, checks that the screen finished itself, and returns the intent it started,
 * which the test then builds. The launcher test walks MainActivity's four tabs, checking each tag,
 * fragment and caption. The loading test checks that the guide video loops, then follows the
 * button through the loading screen to EditActivity.
 */
package com.youku.shamigui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.youku.shamigui.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/**
 * The app's two starts, run in its host (Robolectric) against the stub server, as a launcher
 * starts them; the README's start commands run these.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Runs before each test, so both starts find the stub server up.
     */
    @Before
    public void server() {
        TestServer.start();
    }

    /**
     * Uses the same action and category a launcher sends, so code that inspects the starting
     * intent sees an ordinary launch; setup drives the activity through creation to the resumed
     * state.
     */
    private static <T extends Activity> T launch(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Time here is virtual: idleFor runs every main-looper task due within two seconds, so a
     * delayed hand-off fires now; the screen must have called finish by then or the assertion
     * fails before the next intent is read.
     */
    private static Intent next(Activity from) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(from.isFinishing());
        return shadowOf(from).getNextStartedActivity();
    }

    /** The caption's shown text: the visible tab title, else the plain title. */
    static String caption(Activity activity) {
        ViewGroup titles = (ViewGroup) activity.findViewById(R.id.caption_titles_selector);
        // The loop runs only while the selector group itself is visible, and the first visible
        // child wins; if no child qualifies, the plain title text is returned.
        for (int i = 0; titles.getVisibility() == View.VISIBLE && i < titles.getChildCount(); i++) {
            if (titles.getChildAt(i).getVisibility() == View.VISIBLE) return ((TextView) titles.getChildAt(i)).getText().toString();
        }
        return ((TextView) activity.findViewById(R.id.caption_title_text)).getText().toString();
    }

    @Test
    public void launcher() {
        ActivityLauncher launcher = launch(ActivityLauncher.class);
        launcher.onEnterAnimationComplete(); // a device's window calls this after the enter animation
        Intent intent = next(launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work posted during setup run before the tab host is read.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Entry i of both arrays belongs to tab index i: selecting tab i must give tag tags[i], a
        // fragment registered under that tag and the caption captions[i].
        String[] tags = {"home", "topic", "squard", "settings"};
        String[] captions = {"首页", "专题", "广场", "我的"};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tags[i], tabs.getCurrentTabTag());
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag(tags[i]));
            assertEquals(captions[i], caption(main));
        }
        // Leaves the first tab selected before the run ends.
        tabs.setCurrentTab(0);
        System.out.println("Shown: MainActivity, tab " + tabs.getCurrentTabTag());
    }

    @Test
    public void loading() {
        LoadingActivity loading = launch(LoadingActivity.class);
        VideoView guide = (VideoView) loading.findViewById(R.id.surfaceView_shot);
        ShadowVideoView player = shadowOf(guide);
        // The player must be given the raw-resource URI built from the package name and the
        // R.raw.guide id.
        assertEquals("android.resource://" + loading.getPackageName() + "/" + R.raw.guide, player.getVideoURIString());
        guide.pause(); // the guide video reaches its end: completion starts it again
        // The completion callback gets a null player here; the state must then be START, so
        // completion restarts the video.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        loading.findViewById(R.id.activitymain_button_gotoeditpage).performClick();
        // The video view is gone from the hierarchy after the click, which shows the layout was
        // replaced.
        assertNull(loading.findViewById(R.id.surfaceView_shot)); // the loading screen
        // At 1400 ms the screen must still be open; next then advances two more seconds, by which
        // time it must have finished and started EditActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(loading.isFinishing());
        Intent intent = next(loading);
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(EditActivity.class, intent).setup();
        System.out.println("Shown: EditActivity");
    }
}
