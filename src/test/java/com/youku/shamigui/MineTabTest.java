/*
 * Drives MainActivity's mine tab and the screens it opens, plus restoring a saved login and
 * opening the square tab from an extra. open clicks a view, stores the started-for-result intent
 * in started and builds that activity. back hands the finished screen's result code and intent to
 * MainActivity through receiveResult, so each back follows the open that set started. signIn
 * completes the WeChat path through WXEntryActivity, while awaitAvatar and name read what the tab
 * shows. Logins live in the "Preferences" shared preferences and in BaseApplication's fields.
 */
package com.youku.shamigui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youku.shamigui.modules.profile.BaseApplication;
import com.youku.shamigui.ui.MainActivity;
import com.youku.shamigui.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** Jobs 1 and 18 to 22: saved login, square tab by extra, the mine tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    /**
     * The server base returned by TestServer.start, used to build the saved avatar address.
     */
    private String base;
    private MainActivity main;
    /**
     * Written by open and read by back, so it always refers to the last screen opened.
     */
    private IntentForResult started;

    @Before
    public void server() {
        base = TestServer.start();
    }

    private MainActivity main(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work the tab posted during setup run before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** MainActivity on the mine tab. */
    private void mine() {
        main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the mine tab and starts the screen it asks for. */
    private <T extends Activity> T open(int id, Class<T> cls) {
        main.findViewById(id).performClick();
        // Reads a start made for a result; a screen started without one gives null here and the
        // test fails.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The screen has finished: its result goes back to the tab, as Android delivers it. */
    private void back(Activity screen) {
        // back requires the screen to have finished itself first.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The server's avatar (64 px wide; the default one is 48) shows on the tab. */
    private void awaitAvatar() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ImageView avatar = (ImageView) main.findViewById(R.id.login_user_imageview);
        // Width 64 tells the server's avatar apart from the 48-wide default; polled because the
        // image arrives later.
        TestServer.await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64, 15);
    }

    private String name() {
        return ((TextView) main.findViewById(R.id.textView_daoyan)).getText().toString();
    }

    /** WeChat sign-in on the login screen, then back to the tab. */
    private void signIn(ActivityLogin login) throws InterruptedException {
        login.findViewById(R.id.login_login_weixin_imageview).performClick();
        Intent weChat = shadowOf(main).getNextStartedActivity(); // the WeChat app answers
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChat).setup().get();
        // WXEntryActivity must finish immediately after handling the answer.
        assertTrue(entry.isFinishing());
        TextView label = (TextView) login.findViewById(R.id.login_login_textview_cancle);
        // The label changes to the expected done text once sign-in completes; clicking it closes
        // the login screen, whose result back then delivers.
        TestServer.await(() -> label.getText().toString().equals("完成"), 15);
        label.performClick();
        back(login);
    }

    @Test
    public void savedLoginAndSquareTab() throws InterruptedException {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Stores the values an earlier login would have saved; calling onCreate again reads them
        // into the application's fields.
        app.getSharedPreferences("Preferences", MODE_PRIVATE).edit().putString("UserName", "Ann")
                .putString("UserHeaderPic", base + "media/avatar.jpg").putString("GhostHand", "g1")
                .putBoolean("bLogin", true).putString("UserID", "7").commit();
        app.onCreate(); // the next process start reads the saved login
        BaseApplication restored = BaseApplication.getInstance();
        assertTrue(restored.gisLogin);
        // Joining with "|" checks all four restored fields in one assertion.
        assertEquals("Ann|" + base + "media/avatar.jpg|g1|7",
                restored.gusername + "|" + restored.guserheaderurl + "|" + restored.gghosthand + "|" + restored.guserid);

        // fragmentid 2 opens the square tab directly.
        main(new Intent(app, MainActivity.class).putExtra("fragmentid", 2));
        assertEquals("squard", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("squard").isVisible());
        assertEquals("广场", AppStartTest.caption(main));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        awaitAvatar(); // the mine tab loads the restored user's avatar
    }

    @Test
    public void weChatLogin() throws Exception {
        mine();
        ActivityLogin login = open(R.id.login_user_imageview, ActivityLogin.class);
        login.findViewById(R.id.login_login_qq_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The QQ and Weibo buttons only show a toast.
        assertEquals("qq login", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_login_weibo_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sinaweibo login", ShadowToast.getTextOfLatestToast());

        signIn(login);
        assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("weixin"));
        BaseApplication app = BaseApplication.getInstance();
        assertTrue(app.gisLogin);
        assertFalse(app.gusername.isEmpty());
        // The user name must be saved in preferences and shown on the tab.
        assertEquals(app.gusername, login.getSharedPreferences("Preferences", MODE_PRIVATE).getString("UserName", null));
        assertEquals(app.gusername, name());
        awaitAvatar();
    }

    @Test
    public void declinedWeChatAnswerSavesNothing() {
        mine();
        ActivityLogin login = open(R.id.login_user_imageview, ActivityLogin.class);
        login.findViewById(R.id.login_login_weixin_imageview).performClick();
        // Errcode -4 is added to the intent the app sent. WXEntryActivity must then leave login
        // off and preferences empty, and the label keeps its cancel text.
        Intent denied = shadowOf(main).getNextStartedActivity().putExtra("wx_errcode", -4); // the user refuses in WeChat
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, denied).setup().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BaseApplication.getInstance().gisLogin);
        assertTrue(login.getSharedPreferences("Preferences", MODE_PRIVATE).getAll().isEmpty());
        assertEquals("取消", ((TextView) login.findViewById(R.id.login_login_textview_cancle)).getText().toString());
    }

    @Test
    public void director() {
        mine();
        ActivityDirect direct = open(R.id.personal_bt_daoyan, ActivityDirect.class);
        ((EditText) direct.findViewById(R.id.edit_text)).setText("Kurosawa");
        direct.findViewById(R.id.bt_finish).performClick();
        back(direct);
        // A second open must show the saved name; cancelling after editing returns RESULT_CANCELED
        // and leaves both the tab name and the saved "Director" unchanged.
        assertEquals("Kurosawa", name());

        direct = open(R.id.personal_bt_daoyan, ActivityDirect.class);
        EditText text = (EditText) direct.findViewById(R.id.edit_text);
        assertEquals("Kurosawa", text.getText().toString());
        text.setText("Other");
        direct.findViewById(R.id.bt_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(direct).getResultCode());
        back(direct);
        assertEquals("Kurosawa", name());
        assertEquals("Kurosawa", direct.getSharedPreferences("Preferences", MODE_PRIVATE).getString("Director", null));
    }

    @Test
    public void settingsCacheAndLogout() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // A 1 MiB file in a subdirectory plus a 512 KiB file at the top make 1.5 MiB, shown as
        // "1.5M"; clearing must remove both, the subdirectory included.
        File cache = app.getExternalCacheDir();
        new File(cache, "d").mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(cache, "d/a.mp4"), "rw")) {
            f.setLength(1024 * 1024);
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(cache, "b.png"), "rw")) {
            f.setLength(512 * 1024);
        }
        mine();
        signIn(open(R.id.login_user_imageview, ActivityLogin.class));
        // After sign-in the tab no longer shows the anonymous name.
        assertNotEquals("匿名", name());

        ActivitySetting setting = open(R.id.personal_bt_Setting, ActivitySetting.class);
        assertEquals("设置", AppStartTest.caption(setting));
        TextView size = (TextView) setting.findViewById(R.id.cache_size);
        assertEquals("1.5M", size.getText().toString());
        setting.findViewById(R.id.setting_bt_cache).performClick();
        assertEquals("0.0M", size.getText().toString());
        String[] left = app.getExternalCacheDir().list();
        assertTrue(left == null || left.length == 0);

        // Logout must empty all four login fields and the preferences, and return a "logout" extra
        // of "success".
        setting.findViewById(R.id.setting_bt_exit_login).performClick();
        assertFalse(app.gisLogin);
        assertEquals("", app.gusername + app.guserheaderurl + app.gghosthand + app.guserid);
        assertTrue(app.getSharedPreferences("Preferences", MODE_PRIVATE).getAll().isEmpty());
        assertEquals("success", shadowOf(setting).getResultIntent().getStringExtra("logout"));
        setting.findViewById(R.id.caption_return).performClick();
        back(setting);
        assertEquals("匿名", name());
        ActivityLogin login = open(R.id.login_user_imageview, ActivityLogin.class); // opened again and left without signing in
        login.findViewById(R.id.login_login_textview_cancle).performClick();
        back(login);
        assertEquals("匿名", name());
    }

    @Test
    public void about() {
        mine();
        ActivityAbout about = open(R.id.personal_bt_about, ActivityAbout.class);
        assertEquals("关于", AppStartTest.caption(about));
        about.findViewById(R.id.caption_return).performClick();
        // The about screen closes on return; no result is handed back.
        assertTrue(about.isFinishing());
    }
}
