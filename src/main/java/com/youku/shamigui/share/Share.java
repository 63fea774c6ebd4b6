/*
 * Sends one share of title, text, image URL and page URL to the ShareSDK platform chosen by the
 * enum's position, starting the SDK on every call.
 */
package com.youku.shamigui.share;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Shares a page (title, text, image and page URL) to one platform through ShareSDK.
 */
public class Share {

    public enum SHARE_TYPE {
        SHARE_WEIXIN,
        SHARE_WEIXIN_PENGYOUQUAN,
        SHARE_QQ,
        SHARE_SINA_WEIBO
    }

    /** Platform names in SHARE_TYPE order. */
    private static final String[] PLATFORMS = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME};

    public static void share(SHARE_TYPE type, Activity activity, String title, String text, String imageUrl, String pageUrl) {
        ShareSDK.initSDK(activity);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImageUrl(imageUrl);
        params.setUrl(pageUrl);
        // PLATFORMS must follow the enum's declaration order: SHARE_QQ has ordinal 2 and so picks
        // QQ.NAME, and an enum constant with no entry there throws ArrayIndexOutOfBoundsException.
        ShareSDK.getPlatform(PLATFORMS[type.ordinal()]).share(params);
    }
}
