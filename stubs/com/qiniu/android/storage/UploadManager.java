// Stands in for the qiniu client's UploadManager: posts the file as a multipart form to the qiniu.upload address.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class UploadManager {
    /** The system property holding the upload address; without it nothing is sent. */
    public static final String ADDRESS = "qiniu.upload";

    private final Configuration config;

    public UploadManager(Configuration config) {
        this.config = config;
    }

    /** Sends on the calling thread: progress per chunk written, then complete with the server's JSON reply. */
    public void put(String file, String key, String token, UpCompletionHandler completion, UploadOptions options) {
        int status = ResponseInfo.NetworkError;
        JSONObject reply = null;
        HttpURLConnection conn = null;
        try {
            String address = System.getProperty(ADDRESS);
            if (address == null) throw new IOException("no upload address");
            byte[] data = Files.readAllBytes(new File(file).toPath());
            String b = "qiniu" + System.nanoTime();
            byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                    + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key
                    + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + key
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8);
            byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(UTF_8);
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(config.connectTimeout * 1000);
            conn.setReadTimeout(config.responseTimeout * 1000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            conn.setFixedLengthStreamingMode(head.length + data.length + tail.length);
            OutputStream out = conn.getOutputStream();
            out.write(head);
            for (int at = 0; at < data.length; at += config.chunkSize) {
                // Options must not be null here, unlike the qiniu client, which falls back to
                // default upload options.
                if (options.cancellationSignal.isCancelled()) {
                    status = ResponseInfo.Cancelled;
                    throw new IOException("cancelled");
                }
                int n = Math.min(config.chunkSize, data.length - at);
                out.write(data, at, n);
                options.progressHandler.progress(key, (double) (at + n) / data.length);
            }
            out.write(tail);
            status = conn.getResponseCode();
            if (status == 200) reply = new JSONObject(new String(conn.getInputStream().readAllBytes(), UTF_8));
        } catch (Exception e) {
            // A failed send is reported once with no retry, unlike the qiniu client, which retries
            // failed uploads.
            if (status != ResponseInfo.Cancelled) e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        completion.complete(key, new ResponseInfo(status), reply);
    }
}
