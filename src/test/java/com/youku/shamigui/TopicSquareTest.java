package com.youku.shamigui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.youku.shamigui.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** Jobs 14 to 17: the topic and square tabs, the topic detail and the share sheet (LEGACY: the sheet spins a loop). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class TopicSquareTest {
    @Before
    public void server() {
        TestServer.start();
        shadowOf(Looper.getMainLooper()).pause(); // posts queue until idled, as on a device
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("stub.server") + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    static RecyclerView tab(MainActivity main, int index, int list) throws Exception {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = (RecyclerView) main.findViewById(list);
        await(() -> view.getAdapter().getItemCount() > 0);
        return view;
    }

    static <T> T row(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) list.findViewHolderForAdapterPosition(pos);
    }

    static void refresh(int layout, MainActivity main) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.findViewById(layout), "mListener")).onRefresh();
    }

    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void topicTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tab(main, 1, R.id.recyclerView);
        int total = get("topics").getInt("count");
        assertTrue(total > 10);
        assertEquals(10, list.getAdapter().getItemCount());
        row(list, 9); // the last row shown loads the next page
        await(() -> list.getAdapter().getItemCount() == total);

        SpecialTopicAdapter.SpecialTopicViewHolder row = row(list, 0);
        String id = row.info.id;
        int up = get("topics/" + id + "/").getInt("thumbs_up");
        row.bt_dianzan.performClick();
        row.bt_dianzan.performClick();
        assertEquals(String.valueOf(up + 1), row.txtView_DianZan.getText().toString());
        await(() -> get("topics/" + id + "/").getInt("thumbs_up") == up + 1);

        refresh(R.id.SwipeRefreshLayout, main);
        await(() -> !((SwipeRefreshLayout) main.findViewById(R.id.SwipeRefreshLayout)).isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(((SpecialTopicAdapter.SpecialTopicViewHolder) row(list, i)).info.id);
        assertEquals(list.getAdapter().getItemCount(), ids.size());
        row = row(list, 0);
        assertEquals(R.drawable.icon_dianzan, icon(row.bt_dianzan));
        assertEquals(String.valueOf(up + 1), row.txtView_DianZan.getText().toString());

        row.bt_share.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogShare && ShadowDialog.getLatestDialog().isShowing());
        row.bt_enter.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySpecialtopicDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, new JSONObject(intent.getStringExtra("json")).getString("id"));
    }
}
