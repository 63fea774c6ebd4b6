/*
 * Holds the server endpoints, share texts and request helpers for the search and square backends.
 * Loading the class loads two native libraries and sets the base URLs through initURLContainer.
 * The getSearch, getSquare and getRemoteVideo methods build HttpRequest.HttpParams for the app's
 * own HTTP helper. The Request methods send straight through OkHttp asynchronously and report to
 * the given Callback. The short get*Url methods return paths relative to the square base, which
 * RequestData and UpdateRequestData prepend.
 */
package com.youku.shamigui.util;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.youku.shamigui.ui.util.http.HttpRequest;

import java.net.URLEncoder;

public class URLContainer {

    static {
        System.loadLibrary("security");
        System.loadLibrary("urlContainer");
    }

    public native static String nativeGetVideoURLByVideoID(String vid);

    private final static String URL_SHAMIGUI_SEARCH_OFFICE = "http://search.app.example/sokuadmin/search/";
    private final static String URL_SHAMIGUI_SEARCH_TEST = "http://10.155.103.20:8000/sokuadmin/search/";
    private final static String URL_SHAMIGUI_SQUARE_OFFICE = "http://search.app.example/sokuadmin/search/";
    private final static String URL_SHAMIGUI_SQUARE_TEST = "http://square.app.example/";


    public static String URL_QINIU              = "http://media.app.example/";

    public static String URL_SHAMIGUI_SEARCH    = "";
    public static String URL_SHAMIGUI_SQUARE    = "";

    /**
     * Static initializers run in textual order, so this runs after the two URL fields above are
     * set to empty and then overwrites them; if it were placed above them, the empty strings would
     * win.
     */
    private static boolean sInitStatus = initURLContainer(true);

    public static String[] username = {
            "鬼畜先生", "鬼哥", "快来一发",
            "刁民陷害", "考古教授", "知识份子",
            "没有文化", "韩寒", "搞笑先生",
            "脑洞很大", "研究生", "程序猿",
            "产品狗", "稻草人", "花无缺",
            "还珠妹妹", "屌丝", "大表哥",
            "动次大次", "摇滚青年", "毛头小子",
            "小兵张嘎", "不戒大师", "\u8001\u8872",
            "快射一发", "鬼咖秀", "大叔又来",
    };

    public static String sharetxt = "高清无码鬼畜视频，处处都是段子手，我们怎能不逗逼！";
    public static String homesharetxt = "#全民编剧#鬼畜段子";
    public static String squaresharetxt = "#全民导演#鬼畜大剧";

    /**
     * online picks the production search URL, otherwise the test one; the square URL is the same
     * either way. It returns true in every case, which lets it serve as a field initializer.
     */
    public static boolean initURLContainer(boolean online) {
        if(!online) {
            URL_SHAMIGUI_SEARCH = URL_SHAMIGUI_SEARCH_TEST;
        } else {
            URL_SHAMIGUI_SEARCH = URL_SHAMIGUI_SEARCH_OFFICE;
        }
        URL_SHAMIGUI_SQUARE = URL_SHAMIGUI_SQUARE_TEST;
        return true;
    }

    /**
     * Only original is URL-encoded as UTF-8; key and device_id go in as given. Example:
     * getSearchRequest("a b") gives key=&original=a+b&device_id=. A null original makes URLEncoder
     * throw, which is caught and yields null, so callers must check the result.
     */
    public static HttpRequest.HttpParams getSearchRequest(String key, String original, String device_id) {
        HttpRequest.HttpParams ret = null;
        try {
            ret =
                new HttpRequest.HttpParams()
                        .setUrl(URL_SHAMIGUI_SEARCH)
                        .setMethod("POST")
                        .setParams("key=" + key
                                   + "&original=" + URLEncoder.encode(original, "utf-8")
                                   + "&device_id=" + device_id);
        } catch ( Exception e ) { ret = null; }
        return ret;
    }

    public static HttpRequest.HttpParams getSearchRequest(String key, String original) {
        return getSearchRequest(key, original, "");
    }

    public static HttpRequest.HttpParams getSearchRequest(String original) {
        return getSearchRequest("", original);
    }

    public static HttpRequest.HttpParams getSquareRequest(String key, String original, String device_id) {
        HttpRequest.HttpParams ret = null;
        try {
            ret =
                    new HttpRequest.HttpParams()
                            .setUrl(URL_SHAMIGUI_SQUARE)
                            .setMethod("POST")
                            .setParams("lines");
        } catch ( Exception e ) { ret = null; }
        return ret;
    }

    public static HttpRequest.HttpParams getSquareRequest(String key, String original) {
        return getSquareRequest(key, original, "");
    }

    public static HttpRequest.HttpParams getSquareRequest(String original) {
        return getSquareRequest("", original);
    }



    /**
     * A null url yields null; otherwise the result is a plain GET with no parameters.
     */
    public static HttpRequest.HttpParams getRemoteVideoRequest(String url) {
        HttpRequest.HttpParams ret = null;
        if(url != null)
            ret = new HttpRequest.HttpParams().setUrl(url).setMethod("GET");
        return ret;
    }

    public static String getVideoURLByVideoID(String vid) {
        return nativeGetVideoURLByVideoID(vid);
    }

    /**
     * These are paths for RequestData: getUnSquareListUrl(2) gives square/?page=2, which
     * RequestData puts after the square base.
     */
    public static String getSquareListUrl() { return "square"; }
    public static String getUnSquareListUrl(int pagenum) { return "square/?page=" + pagenum; }
    public static String getSpecialTopicListUrl() { return "indexpage"; }
    public static String getSpecialTopicDetailUrl() { return "indexpage"; }
    public static String GetUserInfoURL() { return "infoapi/getuserinfo.php"; }
    public static String setSquareListItemUp(int pos) { return "indexpage"; }

    /**
     * Takes either a full URL under the square base or a bare path: the base is stripped and then
     * put back, so both forms end up the same. With a body it POSTs to the path plus a trailing
     * slash; without one it GETs the path unchanged, so "square" with a body posts to base +
     * square/. Each call builds a new OkHttpClient and only enqueues the request, so the result is
     * always true and outcomes arrive through callback. url must not be null.
     */
    public static boolean RequestData(String url, RequestBody params, Callback callback) {
        String subUrl = url.replace(URL_SHAMIGUI_SQUARE, "");
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(params != null)
            request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + subUrl + "/").post(params).build();
        else
            request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + subUrl).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }

    /**
     * Same URL handling as RequestData, but a body goes out with PUT; no body still means GET.
     */
    public static boolean UpdateRequestData(String url, RequestBody params, Callback callback) {
        String subUrl = url.replace(URL_SHAMIGUI_SQUARE, "");
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(params != null)
            request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + subUrl + "/").put(params).build();
        else
            request = new Request.Builder().url(URLContainer.URL_SHAMIGUI_SQUARE + subUrl).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }

    /**
     * url is used as given, without the square base; a body adds a trailing slash and POSTs, and
     * no body means GET.
     */
    public static boolean RequestURLData(String url, RequestBody params, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(params != null)
            request = new Request.Builder().url(url + "/").post(params).build();
        else
            request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }

    /**
     * url is used exactly as given, with no slash added. A null headerKey adds no header;
     * otherwise that one header is set, replacing any earlier value of that name. A body selects
     * POST and no body selects GET.
     */
    public static boolean RequestDataWithHeader(String url, RequestBody params, String headerKey, String headerValue, Callback callback) {
        String subUrl = url.replace(URL_SHAMIGUI_SQUARE, "");
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(params != null)
            if(headerKey == null)
                request = new Request.Builder().url(url).post(params).build();
            else
                request = new Request.Builder().url(url).header(headerKey, headerValue).post(params).build();
        else
            if(headerKey == null)
                request = new Request.Builder().url(url).get().build();
            else
                request = new Request.Builder().url(url).header(headerKey, headerValue).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }

    /**
     * Works like RequestDataWithHeader, but a body goes out with PUT.
     */
    public static boolean UpdateRequestDataWithHeader(String url, RequestBody params, String headerKey, String headerValue, Callback callback) {
        String subUrl = url.replace(URL_SHAMIGUI_SQUARE, "");
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(params != null)
            if(headerKey == null)
                request = new Request.Builder().url(url).put(params).build();
            else
                request = new Request.Builder().url(url).header(headerKey, headerValue).put(params).build();
        else
            if(headerKey == null)
                request = new Request.Builder().url(url).get().build();
            else
                request = new Request.Builder().url(url).header(headerKey, headerValue).get().build();
        client.newCall(request).enqueue(callback);
        return true;
    }
}
