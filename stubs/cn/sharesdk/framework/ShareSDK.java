// Stands in for ShareSDK: platforms exist by name; accepted shares are kept in memory in shared.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareSDK {
    /** Every share accepted in this process, oldest first. */
    public static final List<Platform.ShareParams> shared = new CopyOnWriteArrayList<>();

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
