/*
 * Stand-in for e-cko's news backend (not to be had here): a small working replacement that speaks the
 * protocol of the app's network code on 127.0.0.1 and computes every answer from the data file beside it
 * (news.json: users, categories, articles, files) and from the request. Sessions (tokens) live in memory
 * for a lifetime, so a restart or their age expires them.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsBackend {
    private static final String API = "/api/v1/";

    private final JSONObject data;
    private final Map<String, String> fcmByUser = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile long sessionMillis;
    private HttpServer server;
    private int port;

    public NewsBackend(Path dataFile, long sessionMillis) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        this.sessionMillis = sessionMillis;
    }

    /** Listens on 127.0.0.1 at the port (0: a free one); a restart forgets every session. */
    public void start(int port) throws IOException {
        sessions.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return port;
    }

    public String getHostUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void setSessionMillis(long sessionMillis) {
        this.sessionMillis = sessionMillis;
    }

    /** The push token that the user last synced, or null. */
    public String getFcm(String userId) {
        return fcmByUser.get(userId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                send(exchange, 200, "text/plain", "e-cko backend".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && file("file_name", path.substring(7)) != null) {
                send(exchange, 200, "image/png", image(path.substring(7)));
            } else if (path.startsWith(API)) {
                JSONObject answer = api(exchange, path.substring(API.length()), form(exchange));
                send(exchange, answer == null ? 404 : 200, "application/json; charset=utf-8",
                        String.valueOf(answer == null ? message("Not found") : answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(HttpExchange exchange, String path, Map<String, String> form) throws JSONException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post && path.equals("auth")) {
            JSONObject user = find("users", "id", form.get("email"));
            if (user == null || !user.has("password")) return message("User not found");
            if (!user.getString("password").equals(form.get("password"))) return message("Wrong password");
            return session(user);
        }
        if (post && path.equals("auth/cid")) {
            JSONObject user = find("users", "id", form.get("user_id"));
            return user == null ? message("User not found") : session(user);
        }

        String userId = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (userId == null) return message("Session expired");

        if (post && path.equals("auth/notifications")) {
            if (form.get("fcm") == null) return message("Missing fcm");
            fcmByUser.put(userId, form.get("fcm"));
            return message("success");
        }
        if (!post && path.equals("articles")) {
            JSONArray categories = new JSONArray();
            for (JSONObject category : list("categories")) {
                categories.put(new JSONObject().put("title", category.get("title"))
                        .put("id", category.get("id")).put("slug", category.get("slug")));
            }
            return message("success").put("categories", categories);
        }
        if (!post && path.startsWith("articles/get/")) {
            JSONObject article = find("articles", "id", path.substring(13));
            return article == null ? message("Article not found") : article(article);
        }
        if (!post && path.startsWith("articles/")) {
            String slug = path.substring(9);
            return find("categories", "slug", slug) == null ? message("Category not found") : articles("category", slug);
        }
        if (post && path.equals("articles/tag")) {
            return articles("tags", form.get("tag"));
        }
        return null;
    }

    private JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user.getString("id"), System.currentTimeMillis() + sessionMillis));
        return message("success").put("token", token);
    }

    private String userOf(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null || session.expiry() <= System.currentTimeMillis() ? null : session.userId();
    }

    private record Session(String userId, long expiry) {
    }

    /** The articles whose field (a value or a list of values) holds the value, in the data's order. */
    private JSONObject articles(String field, String value) throws JSONException {
        JSONArray articles = new JSONArray();
        JSONArray files = new JSONArray();
        for (JSONObject article : list("articles")) {
            Object held = article.opt(field);
            boolean matches = held instanceof JSONArray ? contains((JSONArray) held, value) : String.valueOf(held).equals(value);
            if (matches) {
                articles.put(summary(article).put("published_at", article.getLong("published_at")));
                files.put(fileEntry(article.getString("image")));
            }
        }
        return message("success").put("files", files).put("articles", articles);
    }

    private JSONObject article(JSONObject source) throws JSONException {
        JSONArray files = new JSONArray().put(fileEntry(source.getString("image")));
        JSONArray gallery = new JSONArray();
        for (int i = 0; i < source.getJSONArray("gallery").length(); i++) {
            gallery.put(fileUrl(source.getJSONArray("gallery").getString(i)));
        }
        JSONArray recommended = new JSONArray();
        for (int i = 0; i < source.getJSONArray("recommended").length(); i++) {
            JSONObject other = find("articles", "id", source.getJSONArray("recommended").getString(i));
            recommended.put(summary(other));
            files.put(fileEntry(other.getString("image")));
        }
        JSONObject article = summary(source).put("content", source.get("content"))
                .put("is_published", source.get("is_published")).put("tags", source.get("tags")).put("gallery", gallery);
        return message("success").put("files", files).put("article", article).put("recommended_articles", recommended);
    }

    private JSONObject summary(JSONObject article) throws JSONException {
        return new JSONObject().put("preview", article.get("preview")).put("image", article.get("image"))
                .put("title", article.get("title")).put("type", article.get("type")).put("id", article.get("id"));
    }

    private JSONObject fileEntry(String id) throws JSONException {
        return new JSONObject().put("id", id).put("base_url", getHostUrl() + "/files")
                .put("file_name", file("id", id).getString("file_name"));
    }

    private String fileUrl(String id) throws JSONException {
        return getHostUrl() + "/files/" + file("id", id).getString("file_name");
    }

    private JSONObject file(String field, String value) {
        return find("files", field, value);
    }

    private JSONObject find(String list, String field, String value) {
        for (JSONObject item : list(list)) {
            if (item.optString(field).equals(value)) return item;
        }
        return null;
    }

    private Iterable<JSONObject> list(String name) {
        JSONArray array = data.optJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A placeholder photo: one light colour filling 480x270, a hue of its own for each file. */
    private byte[] image(String fileName) throws IOException {
        JSONArray files = data.optJSONArray("files");
        int index = 0;
        while (!files.optJSONObject(index).optString("file_name").equals(fileName)) index++;
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor(0.2f + 0.7f * index / files.length(), 0.3f, 1f));
        graphics.fillRect(0, 0, 480, 270);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
