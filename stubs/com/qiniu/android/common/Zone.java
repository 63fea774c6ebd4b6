// Stands in for the qiniu client's Zone: the upload address comes from the qiniu.upload system property instead.
package com.qiniu.android.common;

public final class Zone {
    public static final Zone zone0 = new Zone();

    private Zone() {
    }
}
