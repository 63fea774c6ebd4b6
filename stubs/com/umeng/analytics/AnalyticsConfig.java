// Stands in for umeng analytics' AnalyticsConfig: settings are accepted and not used.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {
    public static void setAppkey(Context context, String appkey) {
    }

    public static void setChannel(String channel) {
    }
}
