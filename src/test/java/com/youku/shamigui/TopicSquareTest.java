/*
 * Drives the main activity's topic and square tabs, the topic detail activity and the share dialog
 * under Robolectric against the stub server that TestServer starts, checking what the views show
 * against JSON fetched straight from that server. Each test builds activities with Robolectric,
 * switches tabs through the FragmentTabHost and reaches rows through row, which scrolls and idles
 * the main looper so that holders get bound. Network replies come back on other threads, so the
 * tests wait through await or settle, which keep idling the paused main looper until a condition
 * holds or a fixed time has passed. Several tests point URLContainer.URL_SHAMIGUI_SQUARE at bad
 * addresses and then call TestServer.start to restore every base URL.
 */
package com.youku.shamigui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.ui.widget.SharedPreference;
import com.youku.shamigui.util.URLContainer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Jobs 14 to 17: the topic and square tabs, the topic detail and the share sheet (LEGACY: the sheet spins a loop). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class TopicSquareTest {
    @Before
    public void server() {
        // Reapplies the URL fields before every test, because tests overwrite URL_SHAMIGUI_SQUARE;
        // the server itself starts only on the first call in the JVM.
        TestServer.start();
        shadowOf(Looper.getMainLooper()).pause(); // posts queue until idled, as on a device
        SharedPreference.gSharePreferences.edit().clear().commit(); // the store is bound once per JVM: no votes kept from other tests
    }

    /**
     * Polls done until it returns true and fails after 20 seconds. Each round runs every queued
     * main-looper task and then sleeps 10 ms, so background request threads can post their
     * replies. An exception thrown by done propagates and fails the test.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Builds the URL from the base that TestServer stored in the stub.server property and parses
     * the body as a JSON object. The request bypasses the app, so it shows the server's own
     * counts.
     */
    static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("stub.server") + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /**
     * Switches the tab host to index and idles so the tab's fragment gets created. It then waits
     * until the list with id list holds at least one row from its first page request.
     */
    static RecyclerView tab(MainActivity main, int index, int list) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = (RecyclerView) main.findViewById(list);
        await(() -> view.getAdapter().getItemCount() > 0);
        return view;
    }

    /**
     * Scrolling and then idling lays the list out, so a holder for pos exists;
     * findViewHolderForAdapterPosition gives null for rows that are not laid out. The unchecked
     * cast lets each caller pick the holder type by assignment.
     */
    static <T> T row(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) list.findViewHolderForAdapterPosition(pos);
    }

    /**
     * setRefreshing(true) alone does not call the listener, so the private mListener field of the
     * support SwipeRefreshLayout is read by reflection and called directly. The wait ends when the
     * app turns the spinner off, whether the reload succeeded or failed.
     */
    static void refresh(MainActivity main, int id) throws Exception { // as a pull does: spinner on, listener told
        SwipeRefreshLayout layout = (SwipeRefreshLayout) main.findViewById(id);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        await(() -> !layout.isRefreshing());
    }

    /**
     * Gives the resource id the shown drawable was created from, so a test can tell which icon a
     * button holds.
     */
    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void topicTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 holds the topic list.
        RecyclerView list = tab(main, 1, R.id.recyclerView);
        int total = get("topics").getInt("count");
        // More than 10 topics guarantees that a second page exists, because the first request
        // fills only 10 rows.
        assertTrue(total > 10);
        assertEquals(10, list.getAdapter().getItemCount());
        row(list, 9); // the last row shown loads the next page
        // For example, with 13 topics the count goes from 10 to 13 after one more page.
        await(() -> list.getAdapter().getItemCount() == total);

        SpecialTopicAdapter.SpecialTopicViewHolder row = row(list, 0);
        String id = row.info.id;
        int up = get("topics/" + id + "/").getInt("thumbs_up");
        // Two taps count as one vote: both the label and the server's count must rise by exactly
        // 1.
        row.bt_dianzan.performClick();
        row.bt_dianzan.performClick();
        assertEquals(String.valueOf(up + 1), row.txtView_DianZan.getText().toString());
        await(() -> get("topics/" + id + "/").getInt("thumbs_up") == up + 1);

        refresh(main, R.id.SwipeRefreshLayout); // the first page again, then the next
        assertEquals(10, list.getAdapter().getItemCount());
        row(list, 9);
        await(() -> list.getAdapter().getItemCount() == total);
        // Distinct ids across all rows show that the reload did not repeat rows or append the
        // second page twice.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < total; i++) ids.add(((SpecialTopicAdapter.SpecialTopicViewHolder) row(list, i)).info.id);
        assertEquals(total, ids.size());
        row = row(list, 0);
        // After the reload the row still shows the pressed like icon and the raised count, so the
        // vote outlives the refresh.
        assertEquals(R.drawable.icon_dianzan, icon(row.bt_dianzan));
        assertEquals(String.valueOf(up + 1), row.txtView_DianZan.getText().toString());

        row.bt_share.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare && ShadowDialog.getLatestDialog().isShowing());
        row.bt_enter.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySpecialtopicDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, new JSONObject(intent.getStringExtra("json")).getString("id"));
    }

    static ActivitySpecialtopicDetail detail() throws Exception { // the first topic's detail, as its row opens it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SpecialTopicAdapter.SpecialTopicViewHolder) row(tab(main, 1, R.id.recyclerView), 0)).bt_enter.performClick();
        // The intent that MainActivity recorded is passed to a new detail activity, so the detail
        // starts the way the app would start it.
        return Robolectric.buildActivity(ActivitySpecialtopicDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void detailSendAndShareRules() throws Exception {
        ActivitySpecialtopicDetail detail = detail();
        detail.mButton_zhuanfa.performClick(); // logged out
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请登录先", ShadowToast.getTextOfLatestToast());
        // The logged-out tap shows only a toast and opens no share dialog.
        assertNull(ShadowDialog.getLatestDialog());
        detail.findViewById(R.id.specialtopdetail_send_imageview).performClick(); // no line, no snippet checked
        assertNull(shadowOf(detail).getNextStartedActivity());
        ((EditText) detail.findViewById(R.id.specialtopdetail_input_main)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五");
        // The 35 characters typed and the two tips agree with a limit of 30: here 35 is 5 over,
        // and typing 5 characters in topicDetail leaves 25. A send over the limit starts nothing.
        assertEquals("已经超出5个字符", text(detail, R.id.specialtopdetail_input_tips));
        detail.findViewById(R.id.specialtopdetail_send_imageview).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void topicDetail() throws Exception {
        ActivitySpecialtopicDetail detail = detail();
        // ParseItem reads back the JSON extra that the row passed, which gives the id for the
        // server lookup.
        SpecialTopicInfo.TopicItemInfo topic = SpecialTopicInfo.ParseItem(detail.getIntent().getStringExtra("json"));
        JSONObject server = get("topics/" + topic.id + "/");
        assertEquals(server.getString("title"), text(detail, R.id.activity_special_detail_textview_videotitle));
        MediaPlayer player = new MediaPlayer(); // the header video prepared, as the media system tells it
        // The prepared listener registered on the VideoViewM shadow is called by hand with this
        // player, so the volume button acts on a player the test can inspect.
        shadowOf((VideoViewM) detail.findViewById(R.id.activity_special_detail_videoviewm)).getOnPreparedListener().onPrepared(player);
        detail.findViewById(R.id.activity_special_detail_button_play).performClick();
        detail.findViewById(R.id.activity_special_detail_button_volumn).performClick();
        // The first tap mutes the player (volume 0) and the second restores it to 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        detail.findViewById(R.id.activity_special_detail_button_volumn).performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        BaseApplication app = BaseApplication.getInstance();
        // Login is faked by setting the application's fields, because liking needs a logged-in
        // user.
        app.gisLogin = true;
        app.guserid = "1";
        detail.mButton_dianzan.performClick();
        // The label is compared with the count fetched before the tap, and then the server is
        // checked for the same rise of one vote.
        await(() -> text(detail, R.id.activity_special_detail_textview_dianzannum).equals(String.valueOf(server.getInt("thumbs_up") + 1)));
        assertEquals(server.getInt("thumbs_up") + 1, get("topics/" + topic.id + "/").getInt("thumbs_up"));
        detail.mButton_zhuanfa.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare && ShadowDialog.getLatestDialog().isShowing());

        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.specialtopdetail_snippet_recyclerView);
        // The grid has one cell per snippet in the server's answer.
        assertEquals(server.getJSONArray("snippets").length(), grid.getAdapter().getItemCount());
        ActivitySpecialtopicDetail.SnippetPictureAdapter.SnippetViewHolder cell = row(grid, 1);
        assertEquals(server.getJSONArray("snippets").getJSONObject(1).getString("dialogue"), cell.title.getText().toString());
        cell.mcheckbox.performClick();
        grid.getAdapter().bindViewHolder(cell, 2); // the cell recycled for an unchecked snippet, then back
        // The checked state is kept per position, not in the view: rebinding the cell to position
        // 2 clears the box, and rebinding it to 1 sets the box again.
        assertFalse(cell.mcheckbox.isChecked());
        grid.getAdapter().bindViewHolder(cell, 1);
        assertTrue(cell.mcheckbox.isChecked());
        detail.findViewById(R.id.specialtopdetail_send_imageview).performClick();
        Intent produce = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityProduce.class.getName(), produce.getComponent().getClassName());
        assertEquals(topic.json, produce.getStringExtra("json"));
        // The checklist holds one entry per snippet (four here) and marks only index 1, the
        // snippet tapped above.
        assertEquals("{\"checklist\":[{\"checked\":\"0\"},{\"checked\":\"1\"},{\"checked\":\"0\"},{\"checked\":\"0\"}]}",
                produce.getStringExtra("jsonsnippetchecklist"));

        // Tapping the scenario text switches to typed input. The tip then counts the 5 characters
        // typed against the limit.
        detail.findViewById(R.id.activity_special_detail_textview_scenario).performClick();
        ((EditText) detail.findViewById(R.id.specialtopdetail_input_main)).setText("你好，再见");
        assertEquals("还可以输入25个字符", text(detail, R.id.specialtopdetail_input_tips));
        shadowOf(Looper.getMainLooper()).idle();
        // Typed input unchecks the snippet picked earlier.
        assertFalse(cell.mcheckbox.isChecked());
        detail.findViewById(R.id.specialtopdetail_send_imageview).performClick();
        produce = shadowOf(detail).getNextStartedActivity();
        assertEquals("你好，再见", produce.getStringExtra("input_words"));
        assertEquals("呵呵", produce.getStringExtra("input_director"));
        assertEquals("cansharetosquare", produce.getStringExtra("input_type"));
        // This send carries the typed words, the director and input_type in place of the topic
        // JSON.
        assertNull(produce.getStringExtra("json"));
    }

    @Test
    public void squareTab() throws Exception {
        // Each round posts a line with a form field code to the stub server and forwards it to the
        // square with a GET. The loop stops once the square holds more than 10 items, so a second
        // page will load.
        while (get("square").getInt("count") <= 10) { // other users' lines forwarded to the square
            HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("stub.server") + "lines/").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("code=" + URLEncoder.encode("晚安", "UTF-8")).getBytes(UTF_8));
            get("lines/" + new JSONObject(new String(post.getInputStream().readAllBytes(), UTF_8)).getInt("id") + "/forward/?to=square");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 2 holds the square list.
        RecyclerView list = tab(main, 2, R.id.SquarerecyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        row(list, 9);
        int total = get("square").getInt("count");
        await(() -> list.getAdapter().getItemCount() == total);
        // layouts maps view types 0 to 3 to the itype each row's data must carry. Because the loop
        // walks from the last row to the first, at[t] ends as the first position of view type t.
        int[] at = new int[4];
        String[] layouts = {"UGC", "DLG", "PGC", "UGC_PAI"};
        for (int i = total - 1; i >= 0; i--) {
            ItemContentAdapter.ViewHolder h = row(list, i);
            assertEquals(layouts[h.mVideotype], h.minfo.itype);
            at[h.mVideotype] = i;
        }
        ItemContentAdapter.ViewHolder ugc = row(list, at[0]);
        ugc.bt_play.performClick();
        assertEquals(android.view.View.VISIBLE, ugc.mVideoviewm.getVisibility());
        int up = get("lines/" + ugc.minfo.line_id + "/").getInt("thumbs_up");
        ugc.mButton_dianzan.performClick();
        // The label rises by one from the count in the row's data, and the server's count must
        // follow.
        assertEquals(String.valueOf(ugc.minfo.dianzan_count + 1), ugc.mTextView_dianzannum.getText().toString());
        await(() -> get("lines/" + ugc.minfo.line_id + "/").getInt("thumbs_up") == up + 1);
        ugc.mButton_zhuanfa.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare && ShadowDialog.getLatestDialog().isShowing());

        ItemContentAdapter.ViewHolder pai = row(list, at[3]);
        pai.bt_play.performClick();
        assertEquals(android.view.View.VISIBLE, pai.mVideoviewm.getVisibility());
        // Scrolls to the end of the list farthest from the row, so the row leaves the screen; for
        // example, with 12 rows and the row at 3 it scrolls to 11. The row's video then hides and
        // its play button is reset.
        row(list, at[3] < total / 2 ? total - 1 : 0); // scrolled off: its holder may serve another row
        assertEquals(android.view.View.INVISIBLE, pai.mVideoviewm.getVisibility());
        assertEquals(android.view.View.VISIBLE, pai.bt_play.getVisibility());
        assertFalse(pai.bt_play.isChecked());

        ItemContentAdapter.ViewHolder dlg = row(list, at[1]);
        int down = get("lines/" + dlg.minfo.line_id + "/").getInt("thumbs_down");
        dlg.mButton_cai.performClick();
        assertEquals(String.valueOf(dlg.minfo.cai_count + 1), dlg.mTextView_cainum.getText().toString());
        await(() -> get("lines/" + dlg.minfo.line_id + "/").getInt("thumbs_down") == down + 1);
        // Tapping the dialog row's fashe image opens ActivityProduce with the line's words and
        // director and with a type that bars sharing to the square.
        dlg.mImageView_fashe.performClick();
        Intent produce = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProduce.class.getName(), produce.getComponent().getClassName());
        assertEquals(dlg.minfo.title, produce.getStringExtra("input_words"));
        assertEquals(dlg.minfo.director, produce.getStringExtra("input_director"));
        assertEquals("cannotsharetosquare", produce.getStringExtra("input_type"));

        ItemContentAdapter.ViewHolder pgc = row(list, at[2]);
        // The detail opens only after a request completes, so the test waits for the started
        // activity. Its json carries the row's topic id.
        pgc.mLinearlayout_specialitem.performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySpecialtopicDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(pgc.minfo.topic_id, new JSONObject(detail.getStringExtra("json")).getString("id"));
    }

    /** Idles the main looper for a while (replies come back within it) so that nothing pending is missed. */
    static void settle() throws Exception {
        // Runs 100 rounds of idling with 20 ms sleeps, about 2 seconds of real time. It serves
        // tests that expect nothing to happen, where there is no condition to wait on.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void errorStatusesChangeNothing() throws Exception {
        ActivitySpecialtopicDetail detail = detail();
        String likes = text(detail, R.id.activity_special_detail_textview_dianzannum);
        String id = SpecialTopicInfo.ParseItem(detail.getIntent().getStringExtra("json")).id;
        URLContainer.URL_SHAMIGUI_SQUARE = System.getProperty("stub.server") + "missing/"; // every request answers 404
        detail.mButton_dianzan.performClick();
        settle();
        assertEquals(likes, text(detail, R.id.activity_special_detail_textview_dianzannum));
        // After the failed like, no "topics"+id flag is stored in SharedPreference.
        assertFalse(SharedPreference.getBoolean("topics" + id, false));

        // Restores the base URLs so the square tab can load.
        TestServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tab(main, 2, R.id.SquarerecyclerView);
        // Finds the first row of view type 2, which layouts in squareTab maps to PGC.
        int pos = 0;
        while (list.getAdapter().getItemViewType(pos) != 2) pos++;
        ItemContentAdapter.ViewHolder pgc = row(list, pos);
        URLContainer.URL_SHAMIGUI_SQUARE = System.getProperty("stub.server") + "missing/";
        pgc.mLinearlayout_specialitem.performClick();
        settle();
        // The failed fetch starts no detail activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void squareVotesCountedOnceAndRemembered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tab(main, 2, R.id.SquarerecyclerView);
        // Type 1 rows (DLG) carry both the like and the dislike buttons.
        int pos = 0;
        while (list.getAdapter().getItemViewType(pos) != 1) pos++;
        ItemContentAdapter.ViewHolder dlg = row(list, pos);
        String line = "lines/" + dlg.minfo.line_id + "/";
        int up = get(line).getInt("thumbs_up"), down = get(line).getInt("thumbs_down");
        // Two rounds of taps on each button must raise each server count by one only.
        for (int i = 0; i < 2; i++) {
            dlg.mButton_dianzan.performClick();
            dlg.mButton_cai.performClick();
        }
        await(() -> get(line).getInt("thumbs_up") == up + 1 && get(line).getInt("thumbs_down") == down + 1);
        // After a reload both icons still show the votes, and later taps change neither the label
        // nor the server.
        refresh(main, R.id.SquareRefeshLayout);
        dlg = row(list, pos);
        assertEquals(R.drawable.icon_dianzan, icon(dlg.mButton_dianzan));
        assertEquals(R.drawable.icon_cai, icon(dlg.mButton_cai));
        assertEquals(String.valueOf(down + 1), dlg.mTextView_cainum.getText().toString());
        dlg.mButton_dianzan.performClick();
        dlg.mButton_cai.performClick();
        assertEquals(String.valueOf(down + 1), dlg.mTextView_cainum.getText().toString());
        refresh(main, R.id.SquareRefeshLayout); // a later request: the taps sent none
        // The counts are checked only after the later refresh, so any request from the taps would
        // already have arrived.
        assertEquals(up + 1, get(line).getInt("thumbs_up"));
        assertEquals(down + 1, get(line).getInt("thumbs_down"));
    }

    /**
     * Opens the share dialog from a topic row, idles and returns the dialog. A fresh dialog is
     * needed each time, because each choice closes it.
     */
    static DialogShare sheet(SpecialTopicAdapter.SpecialTopicViewHolder topic) {
        topic.bt_share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogShare) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareSheet() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SpecialTopicAdapter.SpecialTopicViewHolder topic = row(tab(main, 1, R.id.recyclerView), 2);
        BaseApplication app = BaseApplication.getInstance();
        // This user id appears in the shared URL as users=7.
        app.guserid = "7";
        int[] buttons = {R.id.dialog_share_weixin_imageview, R.id.dialog_share_pengyouquan_imageview,
                R.id.dialog_share_qq_imageview, R.id.dialog_share_weibo_imageview};
        String[] platforms = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME};
        // ShareSDK.shared records the params of each share. The last entry must name the platform
        // that matches the tapped button, the topic's link and the topic's picture.
        for (int i = 0; i < 4; i++) {
            sheet(topic).findViewById(buttons[i]).performClick();
            Platform.ShareParams shared = ShareSDK.shared.get(ShareSDK.shared.size() - 1);
            assertEquals(platforms[i], shared.platform);
            assertEquals("http://share.example/index/share-special?topics=" + topic.info.id + "&users=7", shared.url);
            assertEquals(topic.info.picture_addr, shared.imageUrl);
        }

        // With no login flag set, sharing to the square shows a toast and opens ActivityLogin.
        sheet(topic).findViewById(R.id.dialog_share_square_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请登录先", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        app.gisLogin = true;
        // A ghost_hand token is fetched from the stub's oauth route and set on the application, in
        // place of a real login.
        app.gghosthand = get("sns/oauth2/access_token?code=sheet").getString("ghost_hand");
        String item = "topics/" + topic.info.id + "/";
        int forward = get(item).getInt("forward");
        sheet(topic).findViewById(R.id.dialog_share_square_imageview).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The topic's forward count rises by one, and the started intent opens MainActivity on the
        // tab tagged squard.
        assertEquals(forward + 1, get(item).getInt("forward"));
        MainActivity square = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("squard", ((FragmentTabHost) square.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        DialogShare failed = sheet(topic);
        URLContainer.URL_SHAMIGUI_SQUARE = "http://127.0.0.1:1/"; // nothing listens: the request fails
        failed.findViewById(R.id.dialog_share_square_imageview).performClick();
        // The sheet must close even though the request failed. TestServer.await advances looper
        // time with idleFor and gives up after 15 seconds.
        TestServer.await(() -> !failed.isShowing(), 15);
        // Restores the square URL for the remaining steps.
        TestServer.start();

        DialogShare sheet = sheet(topic);
        // Tapping the sheet's sharedialog_view closes it once a second of looper time has run.
        sheet.findViewById(R.id.sharedialog_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(sheet.isShowing());
    }

    static String text(android.app.Activity a, int id) {
        // Reads the text of the TextView with this id in the activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void squareKeepsItsRowsWhenShownAgainAndWhenARefreshFails() throws Exception {
        while (get("square").getInt("count") <= 10) { // a second page
            HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("stub.server") + "lines/").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("code=" + URLEncoder.encode("早安", "UTF-8")).getBytes(UTF_8));
            get("lines/" + new JSONObject(new String(post.getInputStream().readAllBytes(), UTF_8)).getInt("id") + "/forward/?to=square");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, 2, R.id.SquarerecyclerView);
        tab(main, 1, R.id.recyclerView);
        // After leaving the tab and coming back, loading the next page must still give exactly the
        // server's count, not 10 rows plus duplicates.
        RecyclerView list = tab(main, 2, R.id.SquarerecyclerView); // shown again
        int total = get("square").getInt("count");
        row(list, 9);
        // Waiting for any change from 10 and then comparing with total catches an overshoot as
        // well as a stall.
        await(() -> list.getAdapter().getItemCount() != 10);
        assertEquals(total, list.getAdapter().getItemCount());

        String base = URLContainer.URL_SHAMIGUI_SQUARE;
        URLContainer.URL_SHAMIGUI_SQUARE = base + "square/?page=none&to="; // the server answers 400
        try {
            // Both the 400 answer and the failed connection must leave the rows in place. The
            // finally block restores the URL even if a refresh times out.
            refresh(main, R.id.SquareRefeshLayout);
            URLContainer.URL_SHAMIGUI_SQUARE = "http://127.0.0.1:1/"; // no server there
            refresh(main, R.id.SquareRefeshLayout);
        } finally {
            URLContainer.URL_SHAMIGUI_SQUARE = base;
        }
        assertEquals(total, list.getAdapter().getItemCount());
    }
}
