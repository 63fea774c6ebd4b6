// Stands in for the qiniu client's UrlSafeBase64: URL-safe Base64 with padding.
package com.qiniu.android.utils;

import java.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class UrlSafeBase64 {
    public static String encodeToString(String data) {
        return encodeToString(data.getBytes(UTF_8));
    }

    public static String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }
}
