/*
 * Before each test, a JDK HttpServer starts on a free loopback port and replies to every request
 * with its method, URI and body joined by spaces. It answers 404 when the path contains "missing"
 * and 200 otherwise, and it is stopped after each test. The tests drive HttpRequest synchronously
 * through requestImpl via run, or asynchronously through request. They also call URLContainer's
 * RequestData helpers with OkHttp callbacks. They then compare the echoed text to see which
 * method, path and body were actually sent.
 */
package com.youku.shamigui.ui.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youku.shamigui.ui.util.http.HttpRequest;
import com.youku.shamigui.util.URLContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** HttpRequest and URLContainer's request paths against a local HTTP server that echoes method, path and body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getRequestURI includes the query, so a GET with params echoes as /a?x=1, and an
            // empty body leaves a trailing space, as in "GET /square ".
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body).getBytes(StandardCharsets.UTF_8);
            // Only the path is tested, so a query string cannot trigger the 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Records whichever callback fires; the tests read its fields right after run returns, so
     * requestImpl must have delivered the callback by then.
     */
    private static class Result implements HttpRequest.IHttpRequestCallBack {
        HttpRequest.HttpResults results;
        boolean failed;
        public void onSuccess(HttpRequest request, HttpRequest.HttpResults r) { results = r; }
        public void onFailed(HttpRequest request) { failed = true; }
    }

    private Result run(HttpRequest.HttpParams params) {
        Result r = new Result();
        new HttpRequest(params.setCallback(r)).requestImpl();
        return r;
    }

    @Test
    public void getPostFileAndFailure() throws Exception {
        Result get = run(new HttpRequest.HttpParams().setUrl(base + "a").setMethod(HttpRequest.HTTP_METHOD_GET).setParams("x=1"));
        // GET params are appended as a query after '?', and the empty body leaves the echo ending
        // in a space.
        assertEquals("GET /a?x=1 ", get.results.data);

        Result post = run(URLContainer.getSearchRequest("k", "你好").setUrl(base + "search/"));
        assertEquals(200, post.results.code);
        // getSearchRequest builds a POST whose form body carries key, the UTF-8 percent-encoded
        // original and an empty device_id; setUrl then points it at the local server.
        assertEquals("POST /search/ key=k&original=%E4%BD%A0%E5%A5%BD&device_id=", post.results.data);

        File local = File.createTempFile("clip", ".mp4");
        // The temp file is deleted so the download must create it; results.data then holds the
        // local path instead of the response text.
        local.delete();
        Result file = run(new HttpRequest.HttpParams().setUrl(base + "clip.mp4").setMethod(HttpRequest.HTTP_METHOD_GET)
                .setLocalOutputFile(local.getPath()));
        assertEquals(local.getPath(), file.results.data);
        // A GET with no params still gets a '?' appended, as the echoed URI shows.
        assertEquals("GET /clip.mp4? ", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        Result missing = run(new HttpRequest.HttpParams().setUrl(base + "missing").setMethod(HttpRequest.HTTP_METHOD_GET));
        assertTrue(missing.failed);
        // On 404 only onFailed is called and no results are kept, for GET here and for POST below.
        assertNull(missing.results);

        Result missingPost = run(new HttpRequest.HttpParams().setUrl(base + "missing").setMethod(HttpRequest.HTTP_METHOD_POST).setParams("x=1"));
        assertTrue(missingPost.failed);
        assertNull(missingPost.results);
    }

    @Test
    public void aRequestAskedAgainAfterItsRunDoesNotRunTwice() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        int[] successes = {0};
        HttpRequest request = new HttpRequest(new HttpRequest.HttpParams().setUrl(base + "a").setMethod(HttpRequest.HTTP_METHOD_GET)
                .setCallback(new HttpRequest.IHttpRequestCallBack() {
                    public void onSuccess(HttpRequest r, HttpRequest.HttpResults results) { successes[0]++; done.countDown(); }
                    public void onFailed(HttpRequest r) { done.countDown(); }
                }));
        // request runs off the calling thread; the latch waits for the first callback, idle drains
        // work posted to the main looper, and the second request must then not produce a second
        // success.
        request.request();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        request.request();
        // The sleep gives a wrongly repeated request time to call back before the count is
        // checked.
        Thread.sleep(200);
        assertEquals(1, successes[0]);
    }

    @Test
    public void requestDataStripsTheBaseAndAddsTheSlashForPosts() throws Exception {
        // RequestData resolves relative paths against URL_SHAMIGUI_SQUARE, so pointing it at the
        // local server sends every request here.
        URLContainer.URL_SHAMIGUI_SQUARE = base;
        // OkHttp calls back on its own threads, so bodies is a concurrent list and arrival order
        // is not asserted.
        List<String> bodies = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(4);
        Callback callback = new Callback() {
            public void onFailure(Request request, IOException e) { done.countDown(); }
            public void onResponse(Response response) throws IOException {
                bodies.add(response.body().string());
                done.countDown();
            }
        };
        URLContainer.RequestData(base + "square", null, callback);
        // Per the asserted echoes, a null body gives a GET, a relative path is joined to the base,
        // and POST and PUT URLs gain a trailing slash when missing.
        URLContainer.RequestData("lines", new FormEncodingBuilder().add("code", "a").build(), callback);
        URLContainer.UpdateRequestData(base + "lines/4", new FormEncodingBuilder().add("code", "b").build(), callback);
        // Null header arguments still send the request as PUT, as the echo shows.
        URLContainer.UpdateRequestDataWithHeader(base + "lines/5/", new FormEncodingBuilder().add("code", "c").build(), null, null, callback);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(bodies.contains("PUT /lines/5/ code=c"));
        assertTrue(bodies.contains("GET /square "));
        assertTrue(bodies.contains("POST /lines/ code=a"));
        assertTrue(bodies.contains("PUT /lines/4/ code=b"));
    }
}
