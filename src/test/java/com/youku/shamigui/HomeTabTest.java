/*
 * Exercises MainActivity's home tab against the stub server: the title strip over the ViewPager
 * and the four pages behind it. home builds MainActivity and finds the pager inside the "home"
 * fragment. page selects an index and returns that page's view, looked up by the
 * "android:switcher:<pagerId>:<index>" tag that FragmentPagerAdapter gives its fragments. http
 * queries or changes the server directly to get expected values. produced, extra and tip read what
 * the app did: the activity it started, that intent's extras, and the last tip added to the
 * window. pull fakes a pull-to-refresh gesture and waits until the page ends the refresh.
 */
package com.youku.shamigui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.util.StreamInfo;
import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Jobs 3 to 7: the home tab's pager and its four pages, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Set by home, or directly by the last test; JUnit makes a new instance for each test, so
     * these never carry over between tests.
     */
    private MainActivity main;
    private ViewPager pager;

    /**
     * The server starts first so the activity's startup requests reach it; idle(0) then runs
     * posted tasks so the fragment's view exists before the pager is looked up.
     */
    private void home() {
        TestServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.fragementhome_viewpager);
    }

    /**
     * setCurrentItem followed by idle(0) lets the adapter create the page's fragment; if it was
     * not created, the lookup returns null and getView throws.
     */
    private View page(int i) {
        pager.setCurrentItem(i);
        idle(0);
        return main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i).getView();
    }

    /**
     * With 0 only tasks already due run; a positive value moves the virtual clock forward and runs
     * everything due by then.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Appends path unchanged to the stub.server system property, so callers pass paths with no
     * leading slash. A status other than 200, or any I/O or JSON error, becomes an AssertionError
     * naming the path, so a caller never gets null back. A non-null form is sent as the UTF-8
     * request body.
     */
    private static JSONObject http(String method, String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stub.server") + path).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            assertEquals(path, 200, c.getResponseCode());
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                return new JSONObject(r.lines().collect(Collectors.joining("\n")));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The produce screen the page started, with the extras ActivityProduce reads. */
    private Intent produced() {
        // getNextStartedActivity consumes the intent it returns, so a later call returns the next
        // one or null; the tests rely on null to prove nothing was started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProduce.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Extras are keyed by string resources, so the key id is first resolved through the activity.
     */
    private String extra(Intent intent, int key) {
        return intent.getStringExtra(main.getString(key));
    }

    /** The latest tip BaseActivity.setTips put on the window. */
    private static String tip() {
        // Reads the android.R.id.text1 child of the last view added to the window manager; if no
        // view was ever added, views.get(-1) throws.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return ((TextView) views.get(views.size() - 1).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * A finger dragging down over a pull-to-refresh layout. Robolectric runs the spinner's view
     * animation but never calls the view's onAnimationEnd, which a window's draw calls when it
     * ends: call it there, then wait for the page to end the refresh.
     */
    private static void pull(View v) throws Exception {
        // All events share one timestamp. The finger goes down at y=10 and moves in steps of 20
        // from 30 to 410, which is 20 moves; the layout must be refreshing after the finger lifts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 410; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 410, 0));
        assertTrue(((SwipeRefreshLayout) v).isRefreshing());
        ViewGroup g = (ViewGroup) v;
        // The spinner is whichever of the first two children carries an animation; if child 0 has
        // none, child 1 is taken.
        View spinner = g.getChildAt(g.getChildAt(0).getAnimation() != null ? 0 : 1);
        // Waits until the animation is cleared, then calls the protected View.onAnimationEnd
        // through reflection, and finally waits for the page to turn refreshing off.
        TestServer.await(() -> spinner.getAnimation() == null, 15);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        TestServer.await(() -> !((SwipeRefreshLayout) v).isRefreshing(), 15);
    }

    @Test
    public void titlesSelectPagesRecolourThemAndSlideTheCursor() {
        home();
        View root = main.getSupportFragmentManager().findFragmentByTag("home").getView();
        // Index i of this array is pager position i, from 0 to 3.
        int[] titles = {R.id.fragementhome_textview_scenario, R.id.fragementhome_textview_director,
                R.id.fragementhome_textview_classic, R.id.fragementhome_textview_loveletter};
        View cursor = root.findViewById(R.id.fragementhome_imageview_cursor);
        // The order is not sequential, so clicks move the pager forward and back, across more than
        // one page.
        for (int i : new int[]{3, 1, 2, 0}) {
            TextView title = (TextView) root.findViewById(titles[i]);
            title.performClick();
            // 400 ms of virtual time lets the page and cursor movement finish.
            idle(400);
            assertEquals(i, pager.getCurrentItem());
            for (int j = 0; j < 4; j++) {
                int colour = ((TextView) root.findViewById(titles[j])).getCurrentTextColor();
                // Only the selected title may use colorFlowEndColor; the other three must use
                // colorGrey.
                assertEquals(main.getResources().getColor(j == i ? R.color.colorFlowEndColor : R.color.colorGrey), colour);
            }
            int[] at = new int[2];
            title.getLocationOnScreen(at);
            // The cursor must sit centred under the title: a title at x=100 that is 80 wide, with
            // a 40-wide cursor, gives 100 + 40 - 20 = 120, within 0.5.
            assertEquals(at[0] + title.getWidth() / 2 - cursor.getWidth() / 2, cursor.getTranslationX(), 0.5);
        }
    }

    @Test
    public void scenarioTypesPicksClearsPublishesNamesTheDirectorAndSends() throws Exception {
        TestServer.start();
        ((BaseApplication) RuntimeEnvironment.getApplication()).gisLogin = true; // the publish box shows to users
        home();
        View v = page(0);
        TextView input = (TextView) v.findViewById(R.id.home_input_main);
        TextView tips = (TextView) v.findViewById(R.id.home_input_tips);
        // The tip is 30 minus the current length, whatever text the page starts with; after four
        // characters it shows 26.
        assertEquals("还可以输入" + (30 - input.length()) + "个字符", tips.getText().toString());
        input.setText("你好你好");
        assertEquals("还可以输入26个字符", tips.getText().toString());
        v.findViewById(R.id.home_input_rand).performClick();
        // The random button must fill the input with one whole line of the entries_edit asset.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(main.getAssets().open("entries_edit"), StandardCharsets.UTF_8))) {
            assertTrue(r.lines().anyMatch(input.getText().toString()::equals));
        }
        v.findViewById(R.id.home_input_clear_textview).performClick();
        assertEquals("", input.getText().toString());

        // One click flips both Profiler.ShareLines and the saved "ShareLines" preference; the
        // extra click makes sure sharing is on for the send below.
        boolean shared = Profiler.ShareLines;
        v.findViewById(R.id.home_publish_checkbox_container).performClick();
        assertEquals(!shared, Profiler.ShareLines);
        assertEquals(!shared, SharedPreference.getBoolean("ShareLines", shared));
        if (!Profiler.ShareLines) v.findViewById(R.id.home_publish_checkbox_container).performClick();

        // Naming the director goes through ActivityDirect, whose result intent is handed back to
        // MainActivity with receiveResult, as the system would.
        v.findViewById(R.id.home_button_daoyanchuming).performClick();
        Intent named = shadowOf(main).getNextStartedActivity();
        ActivityDirect direct = Robolectric.buildActivity(ActivityDirect.class, named).setup().get();
        ((TextView) direct.findViewById(R.id.edit_text)).setText("老王");
        direct.findViewById(R.id.bt_finish).performClick();
        shadowOf(main).receiveResult(named, Activity.RESULT_OK, shadowOf(direct).getResultIntent());

        // Six characters, enough for the five-character public minimum, so the send goes through
        // with sharing on.
        input.setText("对不起，再见");
        v.findViewById(R.id.home_button_fashe).performClick();
        Intent intent = produced();
        assertEquals("对不起，再见", extra(intent, R.string.data_name_intput_words));
        assertEquals("老王", extra(intent, R.string.data_name_intput_director));
        // Resets the static flag so other tests do not start with sharing on.
        Profiler.ShareLines = false;
    }

    @Test
    public void scenarioTipAndSendFollowTheLengthAndThePublicMinimum() {
        home();
        View v = page(0);
        TextView input = (TextView) v.findViewById(R.id.home_input_main);
        TextView tips = (TextView) v.findViewById(R.id.home_input_tips);
        View send = v.findViewById(R.id.home_button_fashe);
        // 34 characters, 4 over the 30 limit: the tip shows the overflow in 0xFFFF5602 and the
        // send button is dimmed.
        input.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四");
        assertEquals("已经超出4个字符", tips.getText().toString());
        assertEquals(0xFFFF5602, tips.getCurrentTextColor());
        assertTrue(send.getBackground().getAlpha() < 255);
        input.setText("一二三四");
        // Within the limit the button is fully opaque; empty text dims it again and a click starts
        // nothing.
        assertEquals(255, send.getBackground().getAlpha());
        input.setText("");
        assertEquals("还可以输入30个字符", tips.getText().toString());
        assertTrue(send.getBackground().getAlpha() < 255);
        send.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // With sharing on, four characters fall short of the five-character public minimum, so a
        // tip appears and nothing starts; the same text goes through once sharing is off.
        Profiler.ShareLines = true;
        input.setText("你好再见");
        send.performClick();
        assertEquals("您公开的台词不能少于5个字", tip());
        assertNull(shadowOf(main).getNextStartedActivity());
        Profiler.ShareLines = false;
        send.performClick();
        assertEquals("你好再见", extra(produced(), R.string.data_name_intput_words));
    }

    @Test
    public void directorFillsHeaderAndGridRefreshesLoadsMorePlaysAndSendsCheckedSnippets() throws Exception {
        home();
        View v = page(1);
        RecyclerView grid = (RecyclerView) v.findViewById(R.id.fragment_director_snippet_recyclerView);
        // Expected values are fetched from the server directly: the last snippet of page 2, the
        // total count and the header's video address.
        JSONArray snippets = (http("GET", "snippets/?page=2", null)).getJSONArray("results");
        int count = (http("GET", "snippets", null)).getInt("count");
        String video = (http("GET", "director/", null)).getString("video_addr");
        // Scrolling to the end on each poll triggers load-more, until the adapter holds the header
        // plus every snippet (1 + count).
        TestServer.await(() -> {
            grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
            return grid.getAdapter().getItemCount() == 1 + count;
        }, 15);
        idle(100);
        // Position count is the last snippet, because position 0 is the header.
        TextView last = (TextView) grid.findViewHolderForAdapterPosition(count).itemView.findViewById(R.id.itemName);
        assertEquals(snippets.getJSONObject(snippets.length() - 1).getString("dialogue"), last.getText().toString());
        grid.scrollToPosition(0);
        idle(100);
        pull(v.findViewById(R.id.fragment_director_swiperefreshlayout));
        // The refresh drops the pages loaded later, leaving the header plus the first page's 10
        // snippets.
        assertEquals(1 + 10, grid.getAdapter().getItemCount()); // the first page again
        idle(100);
        HeaderItemAdapter.HeaderViewHolder header = (HeaderItemAdapter.HeaderViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertEquals(video, shadowOf(header.mVideoviewm).getVideoPath());

        View send = v.findViewById(R.id.fragment_director_send_imageview);
        send.performClick();
        assertNull(shadowOf(main).getNextStartedActivity()); // nothing checked
        // Positions 2 and 3 are the second and third snippets; pressing play must hide that cell's
        // play button.
        View cell = grid.findViewHolderForAdapterPosition(2).itemView;
        cell.findViewById(R.id.item_bt_play).performClick();
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.item_bt_play).getVisibility());
        cell.findViewById(R.id.itemcheckbox).performClick();
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.itemcheckbox).performClick();
        send.performClick();

        Intent intent = produced();
        // The checklist extra must parse to 1. The json extra must build a StreamInfo holding the
        // two checked phrases, whose remote URLs equal the names of first-page snippets 1 and 2
        // (adapter positions 2 and 3 minus the header), and the server must serve both with 200.
        assertEquals(1, StreamInfo.ParseSnippetlist(intent.getStringExtra("jsonsnippetchecklist")));
        StreamInfo info = StreamInfo.buildsnippet(null, intent.getStringExtra("json"));
        JSONArray first = (http("GET", "snippets", null)).getJSONArray("results");
        assertEquals(2, info.phrases_num);
        for (int i = 0; i < 2; i++) {
            assertEquals(first.getJSONObject(i + 1).getString("name"), info.phrases[i].url_remote);
            assertEquals(200, ((HttpURLConnection) new URL(info.phrases[i].url_remote).openConnection()).getResponseCode());
        }

        RecyclerView.ViewHolder played = grid.findViewHolderForAdapterPosition(2); // still playing, bound to another snippet
        // Binding the still-playing holder to another snippet must reset it: play button, cover
        // and mask shown, and the video container's first child hidden.
        grid.getAdapter().bindViewHolder(played, 4);
        assertEquals(View.VISIBLE, played.itemView.findViewById(R.id.item_bt_play).getVisibility());
        assertEquals(View.VISIBLE, played.itemView.findViewById(R.id.item_coverImage).getVisibility());
        assertEquals(View.VISIBLE, played.itemView.findViewById(R.id.item_mask).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) played.itemView.findViewById(R.id.item_video_container)).getChildAt(0).getVisibility());
    }

    @Test
    public void classicListsPagesRefreshesAndSendCountsAForward() throws Exception {
        TestServer.start();
        // Posts five public lines with a URL-encoded code plus the index i. lines/1/ is taken as
        // the oldest line and the first result of classic_lines page 1 as the row at the top of
        // the list.
        for (int i = 0; i < 5; i++) http("POST", "lines/", "code=%E4%BD%A0%E5%A5%BD" + i + "&ifopen=true");
        String oldest = (http("GET", "lines/1/", null)).getString("code");
        JSONObject newest = (http("GET", "classic_lines/?page=1", null)).getJSONArray("results").getJSONObject(0);
        home();
        View v = page(2);
        ListView list = (ListView) v.findViewById(R.id.lines_list);
        TestServer.await(() -> list.getCount() > 0, 15);
        // The first load shows at most 10 rows; scrolling to the end on each poll loads more,
        // until the last visible row shows the oldest line.
        assertTrue(list.getCount() <= 10);
        TestServer.await(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getChildCount() > 0 && oldest.equals(((TextView) list.getChildAt(list.getChildCount() - 1)
                    .findViewById(R.id.classicitem_textview_subtitle)).getText().toString());
        }, 15);
        assertTrue(list.getCount() > 10);
        list.setSelection(0);
        idle(100);
        pull(v.findViewById(R.id.ClassicRefeshLayout));
        // After the refresh only the first page remains.
        assertTrue(list.getCount() <= 10);

        // Sending the top row must start the produce screen with its code. That line's forward
        // count on the server must rise by one, which is polled because it may land after the
        // screen starts.
        list.getChildAt(0).findViewById(R.id.classicitem_imageview_fashe).performClick();
        assertEquals(newest.getString("code"), extra(produced(), R.string.data_name_intput_words));
        String line = "lines/" + newest.getInt("id") + "/";
        TestServer.await(() -> (http("GET", line, null)).optInt("forward") == newest.optInt("forward") + 1, 15);
    }

    @Test
    public void loveletterShowsThePoemWithTheNameInRedAndSendsIt() throws Exception {
        home();
        View v = page(3);
        TextView name = (TextView) v.findViewById(R.id.letter_input);
        TextView content = (TextView) v.findViewById(R.id.letter_content);
        v.findViewById(R.id.letter_creat).performClick();
        idle(0);
        // With no name, create shows a toast, and send afterwards starts nothing.
        assertEquals("请输入TA的姓名", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.letter_send).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The expected poem comes from the same endpoint, with who set to the URL-encoded form of
        // the name typed below.
        String poem = (http("POST", "poems/select/", "who=%E5%B0%8F%E6%98%8E")).getString("code");
        name.setText("小明");
        v.findViewById(R.id.letter_creat).performClick();
        TestServer.await(() -> content.getText().length() > 0, 15);
        // The shown text is the name, a newline, then the poem.
        assertEquals("小明\n" + poem, content.getText().toString());
        Spanned shown = (Spanned) content.getText();
        for (char c : "小明".toCharArray()) {
            // Adding 3 skips the two name characters and the newline, so the check lands on each
            // name character's first occurrence in the poem: a character at poem index 5 sits at
            // text index 8.
            int at = 3 + poem.indexOf(c);
            ForegroundColorSpan[] red = shown.getSpans(at, at + 1, ForegroundColorSpan.class);
            assertEquals(1, red.length);
            assertEquals(Color.RED, red[0].getForegroundColor());
        }
        v.findViewById(R.id.letter_send).performClick();
        // The sent words are the name, a comma, then the poem.
        assertEquals("小明," + poem, extra(produced(), R.string.data_name_intput_words));
    }

    @Test
    public void directorFailedRefreshStopsTheSpinnerAndTheNextRefreshLoads() throws Exception {
        home();
        View v = page(1);
        RecyclerView grid = (RecyclerView) v.findViewById(R.id.fragment_director_snippet_recyclerView);
        TestServer.await(() -> grid.getAdapter().getItemCount() > 1, 15);
        String base = URLContainer.URL_SHAMIGUI_SQUARE;
        // Points the square base at a path the server lacks, so the snippet request fails; finally
        // restores it even if pull throws. The failed pull must still end the refresh, and the
        // next pull loads the header plus 10.
        URLContainer.URL_SHAMIGUI_SQUARE = base + "gone/"; // the snippet page answers 404
        try {
            pull(v.findViewById(R.id.fragment_director_swiperefreshlayout));
        } finally {
            URLContainer.URL_SHAMIGUI_SQUARE = base;
        }
        pull(v.findViewById(R.id.fragment_director_swiperefreshlayout));
        assertEquals(1 + 10, grid.getAdapter().getItemCount());
    }

    @Test
    public void classicAndLoveletterFailuresAfterTheUserLeavesCrashNothing() throws Exception {
        // Uncaught exceptions on any thread are collected instead of ending the run; the earlier
        // handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        String base = TestServer.start();
        try {
            // Built by hand instead of through home, so the controller is kept for destroying the
            // activity later.
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            main = screen.get();
            idle(0);
            pager = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.fragementhome_viewpager);
            View classic = page(2);
            ListView list = (ListView) classic.findViewById(R.id.lines_list);
            TestServer.await(() -> list.getCount() > 0, 15);
            View letter = page(3);
            // Set only after both pages have loaded, so only the create and refresh requests hit
            // the missing path.
            URLContainer.URL_SHAMIGUI_SQUARE = base + "gone/"; // both requests answer 404
            ((TextView) letter.findViewById(R.id.letter_input)).setText("小明");
            letter.findViewById(R.id.letter_creat).performClick();
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) classic.findViewById(R.id.ClassicRefeshLayout);
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
            screen.pause().stop().destroy(); // the user leaves before the answers arrive
            // After the activity is destroyed, the failed answers must still end the refresh and,
            // with 500 ms more of real time, throw nothing on any thread.
            TestServer.await(() -> !refresh.isRefreshing(), 15);
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
        } finally {
            URLContainer.URL_SHAMIGUI_SQUARE = base;
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }
}
