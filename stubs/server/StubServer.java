// Stands in for the app's servers (square, search, sign-in, upload and media hosts) on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps lines, topics, the square, users and uploads in memory, seeded from seed.json; media/ holds
 * the clips and covers. Requests are handled one at a time on the server's thread.
 */
public class StubServer {
    private static final File DIR = new File("stubs/server");
    private static final int PAGE = 10;

    private final String base;
    private final String host;
    private final String media;
    private final JSONObject seed;
    private final List<JSONObject> clips = new ArrayList<>();
    private final Map<Integer, JSONObject> lines = new TreeMap<>();
    private final Map<Integer, JSONObject> topics = new TreeMap<>();
    private final List<JSONObject> snippets = new ArrayList<>();
    private final List<JSONObject> square = new ArrayList<>();
    private final Map<String, JSONObject> usersByCode = new HashMap<>();
    private final Map<String, JSONObject> usersByGhost = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    /** Starts a server on a free port and returns its base URL, e.g. "http://127.0.0.1:41234/". */
    public static String start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StubServer server;
        try {
            server = new StubServer("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/", server::handle);
        http.start();
        return server.base;
    }

    private StubServer(String base) throws IOException, JSONException {
        this.base = base;
        host = base + "media";
        media = host + "/";
        seed = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), UTF_8));
        Map<String, JSONObject> byId = new HashMap<>();
        JSONArray a = seed.getJSONArray("clips");
        for (int i = 0; i < a.length(); i++) {
            clips.add(a.getJSONObject(i));
            byId.put(a.getJSONObject(i).getString("video_id"), a.getJSONObject(i));
        }
        a = seed.getJSONArray("topics");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            JSONArray ids = t.getJSONArray("clips");
            JSONObject topic = counters(new JSONObject().put("id", i + 1).put("title", t.getString("title"))
                    .put("video_addr", media + ids.getString(0) + ".mp4").put("picture_addr", media + ids.getString(0) + ".jpg"));
            JSONArray list = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                JSONObject clip = byId.get(ids.getString(j));
                JSONObject s = new JSONObject().put("id", snippets.size() + 1).put("name", media + ids.getString(j) + ".mp4")
                        .put("dialogue", clip.getString("original")).put("actor", clip.getString("actor"))
                        .put("program", clip.getString("source")).put("topic", i + 1);
                snippets.add(s);
                list.put(s);
            }
            topics.put(i + 1, topic.put("snippets", list));
            if (t.optBoolean("square")) putOnSquare("PGC", topic);
        }
        a = seed.getJSONArray("lines");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            Map<String, String> f = new HashMap<>();
            f.put("code", l.getString("code"));
            f.put("ifopen", "true");
            if (l.has("clip")) {
                f.put("video_addr", media + l.getString("clip") + ".mp4");
                f.put("picture_addr", media + l.getString("clip") + ".jpg");
            }
            JSONObject line = saveLine(null, f, null).put("owner", l.getString("owner")).put("nick_name", l.getString("owner"));
            if (l.has("square")) putOnSquare(l.getString("square"), line);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            if (p[0].equals("media") && p.length == 2) {
                File file = new File(DIR, "media/" + p[1]);
                out = uploads.containsKey(p[1]) ? uploads.get(p[1]) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                type = p[1].endsWith(".mp4") ? "video/mp4" : p[1].endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                JSONObject reply = p[0].equals("upload") ? upload(ex)
                        : route(ex.getRequestMethod(), p, form(ex.getRequestURI().getRawQuery()),
                                form(new String(ex.getRequestBody().readAllBytes(), UTF_8)), user(ex));
                out = reply == null ? null : reply.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            out = JSONObject.quote(String.valueOf(e)).getBytes(UTF_8);
        }
        if (out == null) {
            status = 404;
            type = "application/json; charset=utf-8";
            out = "{\"detail\":\"Not found.\"}".getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject route(String method, String[] p, Map<String, String> q, Map<String, String> f, JSONObject user) throws Exception {
        int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
        JSONObject item;
        switch (p[0]) {
            case "lines":
                if (p.length == 1) return method.equals("POST") ? reply(saveLine(null, f, user)) : null;
                item = lines.get(id(p[1]));
                if (item == null || p.length == 2) return item != null && method.equals("PUT") ? reply(saveLine(item, f, user)) : item;
                return count(item, p[2], q, item.getString("video_addr").isEmpty() ? "DLG" : "UGC");
            case "ugc":
                item = p.length == 3 ? lines.get(id(p[1])) : null;
                return item == null ? null : count(item, p[2], q, "UGC_PAI");
            case "topics":
                if (p.length == 1) return page(new ArrayList<>(topics.values()), "topics", page);
                item = topics.get(id(p[1]));
                return item == null || p.length == 2 ? item : count(item, p[2], q, "PGC");
            case "director":
                return topics.get(1);
            case "snippets":
                return page(snippets, "snippets", page);
            case "classic_lines":
                List<JSONObject> all = new ArrayList<>(lines.values());
                Collections.reverse(all);
                return page(all, "classic_lines", page);
            case "square":
                return page(squareRows(), "square", page);
            case "poems":
                return new JSONObject().put("code", poem(f.get("who")));
            case "sokuadmin":
                return new JSONObject().put("host", host).put("data", split(f.get("original")));
            case "sns":
                return signIn(q.get("code"));
        }
        return null;
    }

    /** Creates (line null) or updates a stored line from the form. */
    private JSONObject saveLine(JSONObject line, Map<String, String> f, JSONObject user) throws JSONException {
        if (line == null) {
            int id = lines.size() + 1;
            line = counters(new JSONObject().put("id", id).put("owner", "").put("user", "").put("nick_name", "")
                    .put("head_portrait", "").put("title", f.getOrDefault("code", "")).put("code", "").put("video_addr", "")
                    .put("picture_addr", "").put("ifopen", false).put("style", "default"));
            lines.put(id, line);
        }
        for (String k : new String[]{"code", "title", "video_addr", "picture_addr"}) {
            if (f.containsKey(k)) line.put(k, f.get(k));
        }
        if (f.containsKey("ifopen")) line.put("ifopen", Boolean.parseBoolean(f.get("ifopen")));
        if (user != null) {
            line.put("user", user.get("user_id")).put("owner", user.get("nick_name"))
                    .put("nick_name", user.get("nick_name")).put("head_portrait", user.get("head_portrait"));
        }
        return line;
    }

    /** A line with the media host and its words matched to clips. */
    private JSONObject reply(JSONObject line) throws JSONException {
        return new JSONObject(line.toString()).put("host", host).put("data", split(line.getString("code")));
    }

    private JSONObject counters(JSONObject item) throws JSONException {
        return item.put("thumbs_up", 0).put("thumbs_down", 0).put("forward", 0).put("foward", 0).put("createtime", now());
    }

    /** up, down or forward; a forward with to=square puts the item on the square as category. */
    private JSONObject count(JSONObject item, String action, Map<String, String> q, String category) throws JSONException {
        String key = action.equals("up") ? "thumbs_up" : action.equals("down") ? "thumbs_down" : action.equals("forward") ? "forward" : null;
        if (key == null) return null;
        item.put(key, item.getInt(key) + 1);
        if (key.equals("forward")) {
            item.put("foward", item.getInt(key));
            if (q.getOrDefault("to", "").startsWith("square")) putOnSquare(category, item);
        }
        return item;
    }

    private void putOnSquare(String category, JSONObject item) throws JSONException {
        for (JSONObject row : square) {
            if (row.getString("category").equals(category) && row.getInt("ref") == item.getInt("id")) return;
        }
        square.add(new JSONObject().put("id", square.size() + 1).put("category", category).put("ref", item.getInt("id")).put("createtime", now()));
    }

    /** Square rows, newest first, with the current fields of the line or topic each refers to. */
    private List<JSONObject> squareRows() throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = square.size() - 1; i >= 0; i--) {
            JSONObject row = square.get(i);
            boolean pgc = row.getString("category").equals("PGC");
            JSONObject src = (pgc ? topics : lines).get(row.getInt("ref"));
            rows.add(new JSONObject(src, new String[]{"title", "video_addr", "picture_addr", "thumbs_up", "thumbs_down",
                    "foward", "user", "nick_name", "head_portrait"}).put("id", row.get("id")).put("category", row.get("category"))
                    .put("createtime", row.get("createtime")).put(pgc ? "topic" : "line", row.get("ref")));
        }
        return rows;
    }

    private JSONObject page(List<JSONObject> all, String path, int n) throws JSONException {
        int from = Math.min((n - 1) * PAGE, all.size());
        int to = Math.min(from + PAGE, all.size());
        return new JSONObject().put("count", all.size())
                .put("next", to < all.size() ? base + path + "/?page=" + (n + 1) : JSONObject.NULL)
                .put("previous", n > 1 ? base + path + "/?page=" + (n - 1) : JSONObject.NULL)
                .put("results", new JSONArray(all.subList(from, to)));
    }

    /** Sentences split at punctuation; each matched left to right, longest clip word first. */
    private JSONArray split(String text) throws JSONException {
        JSONArray data = new JSONArray();
        for (String s : String.valueOf(text).split("[，。！？、；：,.!?;:\\s…~]+")) {
            JSONArray phrases = new JSONArray();
            for (int i = 0; i < s.length(); ) {
                JSONObject best = null;
                for (JSONObject c : clips) {
                    String w = c.getString("word");
                    if (s.startsWith(w, i) && (best == null || w.length() > best.getString("word").length())) best = c;
                }
                if (best == null) {
                    i++;
                } else {
                    phrases.put(best);
                    i += best.getString("word").length();
                }
            }
            if (phrases.length() > 0) data.put(new JSONObject().put("raw", s).put("phrases", phrases));
        }
        return data;
    }

    /** An acrostic: each character of the name starts a line taken from the seed's poem lines. */
    private String poem(String who) throws JSONException {
        JSONArray tails = seed.getJSONArray("poems");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < who.length(); i++) {
            sb.append(who.charAt(i)).append(tails.getString((who.charAt(i) + i) % tails.length()))
                    .append(i == who.length() - 1 ? "。" : "，");
        }
        return sb.toString();
    }

    private JSONObject signIn(String code) throws JSONException {
        if (code == null || code.isEmpty()) throw new IllegalArgumentException("code");
        JSONObject u = usersByCode.get(code);
        if (u == null) {
            int n = usersByCode.size() + 1;
            JSONArray names = seed.getJSONArray("names");
            // The access and refresh tokens, openid and unionid are random strings made here, not
            // values issued by WeChat.
            u = new JSONObject().put("user_id", String.valueOf(n)).put("access_token", token()).put("expires_in", 7200)
                    .put("refresh_token", token()).put("openid", "o" + token()).put("scope", "snsapi_userinfo")
                    .put("unionid", "u" + token()).put("ghost_hand", token()).put("nick_name", names.getString((n - 1) % names.length()))
                    .put("head_portrait", media + "avatar.jpg");
            usersByCode.put(code, u);
            usersByGhost.put(u.getString("ghost_hand"), u);
        }
        return u;
    }

    private JSONObject user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : usersByGhost.get(auth.replaceFirst("^Token ", ""));
    }

    /** A multipart form (token, key, file): stores the file under key, answers key and its etag. */
    private JSONObject upload(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] sep = ("--" + ct.substring(ct.indexOf("boundary=") + 9)).getBytes(ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(body, sep, 0), next; at >= 0; at = next) {
            int head = at + sep.length + 2;
            next = indexOf(body, sep, head);
            if (next < 0) break;
            int split = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            String name = new String(body, head, split - head, UTF_8).replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, split + 4, next - 2));
        }
        // Only the presence of token is checked here; its value is never verified.
        if (!parts.containsKey("token") || !parts.containsKey("key") || !parts.containsKey("file")) {
            throw new IllegalArgumentException("token, key and file are required");
        }
        String key = new String(parts.get("key"), UTF_8);
        uploads.put(key, parts.get("file"));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(parts.get("file"));
        byte[] etag = new byte[21];
        etag[0] = 0x16;
        System.arraycopy(sha1, 0, etag, 1, 20);
        return new JSONObject().put("key", key).put("hash", Base64.getUrlEncoder().encodeToString(etag));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) j++;
            if (j == what.length) return i;
        }
        return -1;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), UTF_8), URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static int id(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
