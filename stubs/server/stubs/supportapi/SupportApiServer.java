// Replacement for the support SDK's remote API (config, articles, conversations, attachments,
// customers, push and chat tokens), which can't be had here. A small HTTP server on 127.0.0.1:
// it serves one beacon (the app's, by default) and answers 404 for any other; its config, articles
// and suggestions come from the data files beside this class; conversations, replies, attachments,
// feedback, customers and push subscriptions are kept as they come.
package stubs.supportapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every conversation, thread, attachment, feedback entry, customer and push token only in
 * memory for the life of one instance, so nothing survives close or a new server; config and
 * articles are read once at construction, and later edits to the data files are not seen.
 */
public final class SupportApiServer implements AutoCloseable {
    public static final Path DEFAULT_DATA = Paths.get("stubs/server/stubs/supportapi/data");
    /** The beacon the app picks at its start (com.zentetra.vpn.SLApp). */
    public static final String DEFAULT_BEACON = "YOUR_BEACON_ID";
    static final int PAGE_SIZE = 10;

    private final Gson gson = new Gson();
    private final String beaconId;
    private final JsonObject config;
    private final List<JsonObject> articles = new ArrayList<>();
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new ConcurrentHashMap<>();
    /** Article id -> feedback bodies received for it. */
    public final Map<String, List<JsonObject>> feedback = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> customers = new ConcurrentHashMap<>();
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    private boolean closed;

    record Attachment(String name, String type, byte[] bytes) {}

    public SupportApiServer() throws IOException {
        this(DEFAULT_DATA, DEFAULT_BEACON);
    }

    public SupportApiServer(Path data, String beaconId) throws IOException {
        this.beaconId = beaconId;
        config = JsonParser.parseString(Files.readString(data.resolve("config.json"))).getAsJsonObject();
        for (JsonElement e : JsonParser.parseString(Files.readString(data.resolve("articles.json"))).getAsJsonArray()) {
            articles.add(e.getAsJsonObject());
        }
        // Port 0 lets the system choose a free loopback port, so callers must take the address
        // from baseUrl after construction instead of using a fixed host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** The base URL the SDK's setting takes, ending in "/v1/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    @Override
    public void close() {
        // Stopped outside the lock: stop waits for a request in hand, which needs the lock to answer.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        server.stop(0);
    }

    public synchronized List<JsonObject> conversations() {
        return new ArrayList<>(conversations.values());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getRawPath().substring("/v1/".length()).split("/"));
        } catch (RuntimeException e) {
            send(ex, 400, error(e.toString()));
        } finally {
            ex.close();
        }
    }

    /**
     * The whole route runs under the instance lock, so requests are answered one at a time, and
     * conversations() and addAgentReply see a consistent state.
     */
    private synchronized void route(HttpExchange ex, String[] p) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        if (p.length == 2 && p[0].equals("attachments")) {
            Attachment a = attachments.get(p[1]);
            if (a == null) { send(ex, 404, error("no attachment")); return; }
            sendBytes(ex, a.type(), a.bytes());
            return;
        }
        if (!p[0].equals(beaconId)) {
            send(ex, 404, error("no beacon " + p[0]));
        } else if (p.length == 1) {
            JsonObject c = config.deepCopy();
            c.remove("agents");
            c.remove("customFields");
            c.remove("suggestions");
            c.addProperty("id", beaconId);
            send(ex, 200, c);
        } else if (p[1].equals("agents")) {
            send(ex, 200, items(config.getAsJsonArray("agents")));
        } else if (p[1].equals("custom-fields")) {
            send(ex, 200, items(config.getAsJsonArray("customFields")));
        } else if (p[1].equals("docs")) {
            docs(ex, method, p, q);
        } else if (p[1].equals("conversations")) {
            conversationCall(ex, method, p, q, email(ex));
        } else if (p[1].equals("attachments") && method.equals("POST")) {
            Attachment a = Multipart.firstFile(ex);
            String id = UUID.randomUUID().toString();
            attachments.put(id, a);
            ex.getResponseHeaders().add("Resource-Id", id);
            send(ex, 201, null);
        } else if (p[1].equals("customer") && method.equals("POST")) {
            String key = email(ex);
            JsonObject status = new JsonObject();
            status.addProperty("status", customers.containsKey(key) ? "updated" : "created");
            customers.put(key, body(ex));
            send(ex, 200, status);
        } else if (p[1].equals("push") && p.length == 4) {
            pushTokens.put(p[2] + "/" + p[3], body(ex).get("token").getAsString());
            send(ex, 204, null);
        } else if (p[1].equals("chat") && p.length >= 3 && p[2].equals("token")) {
            JsonObject token = new JsonObject();
            // Each call mints a fresh random UUID; the token is not stored, tied to a session or
            // checked by any later call.
            token.addProperty("token", UUID.randomUUID().toString());
            send(ex, 200, token);
        } else {
            send(ex, 404, error("unknown call"));
        }
    }

    private void docs(HttpExchange ex, String method, String[] p, Map<String, String> q) throws IOException {
        String what = p[2];
        if (what.equals("suggestions")) {
            JsonArray items = new JsonArray();
            for (JsonElement id : config.getAsJsonArray("suggestions")) {
                JsonObject s = new JsonObject();
                s.addProperty("type", "article");
                s.add("suggestion", preview(article(id.getAsString())));
                items.add(s);
            }
            send(ex, 200, items(items));
        } else if (what.equals("search")) {
            // Search is a plain case-insensitive substring match over the name plus the raw text,
            // HTML tags included, with no ranking; a blank query finds nothing and yields one
            // empty page.
            String term = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : articles) {
                String text = (a.get("name").getAsString() + " " + a.get("text").getAsString()).toLowerCase(Locale.ROOT);
                if (!term.isEmpty() && text.contains(term)) found.add(a);
            }
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            JsonArray items = new JsonArray();
            for (JsonObject a : page(found, page)) items.add(preview(a));
            JsonObject body = items(items);
            body.add("paging", paging(page, found.size()));
            send(ex, 200, body);
        } else if (p.length == 4 && p[3].equals("feedback") && method.equals("POST")) {
            if (article(what) == null) { send(ex, 404, error("no article")); return; }
            feedback.computeIfAbsent(what, k -> new ArrayList<>()).add(body(ex));
            send(ex, 204, null);
        } else {
            JsonObject a = article(what);
            if (a == null) { send(ex, 404, error("no article")); return; }
            JsonObject d = a.deepCopy();
            JsonArray related = new JsonArray();
            if (a.has("related")) for (JsonElement id : a.getAsJsonArray("related")) related.add(preview(article(id.getAsString())));
            d.add("related", related);
            d.add("linkedArticleIds", linkedArticleIds(a.get("text").getAsString()));
            d.addProperty("deviceHasLeftFeedback", feedback.containsKey(what));
            send(ex, 200, d);
        }
    }

    /** Each link in the text to a stored article, by its URL. */
    private JsonObject linkedArticleIds(String text) {
        JsonObject linked = new JsonObject();
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(text);
        while (href.find()) {
            for (JsonObject other : articles) {
                if (other.get("url").getAsString().equals(href.group(1))) linked.addProperty(href.group(1), other.get("id").getAsString());
            }
        }
        return linked;
    }

    private void conversationCall(HttpExchange ex, String method, String[] p, Map<String, String> q, String email) throws IOException {
        if (p.length == 2 && method.equals("POST")) {
            JsonObject body = body(ex);
            String id = UUID.randomUUID().toString();
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            boolean hasSubject = body.has("subject") && !body.get("subject").isJsonNull() && !body.get("subject").getAsString().isEmpty();
            c.addProperty("subject", hasSubject ? body.get("subject").getAsString() : firstLine(body.get("text").getAsString()));
            c.addProperty("email", body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString() : email);
            c.addProperty("createdAt", Instant.now().toString());
            c.add("threads", new JsonArray());
            c.add("timeline", body.get("timeline"));
            c.add("customFields", body.get("customFields"));
            addThread(c, body.get("text").getAsString(), "customer", body.getAsJsonArray("attachmentIds"));
            conversations.put(id, c);
            ex.getResponseHeaders().add("Resource-ID", id);
            send(ex, 201, null);
            return;
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject c : conversations.values()) if (c.get("email").getAsString().equalsIgnoreCase(email)) mine.add(c);
        if (p.length == 2) {
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            JsonArray items = new JsonArray();
            for (JsonObject c : page(mine, page)) {
                JsonArray threads = c.getAsJsonArray("threads");
                JsonObject o = new JsonObject();
                o.addProperty("id", c.get("id").getAsString());
                o.addProperty("subject", c.get("subject").getAsString());
                o.addProperty("preview", threads.get(threads.size() - 1).getAsJsonObject().get("body").getAsString());
                o.addProperty("updatedAt", threads.get(threads.size() - 1).getAsJsonObject().get("createdAt").getAsString());
                o.addProperty("threadCount", threads.size());
                items.add(o);
            }
            JsonObject body = items(items);
            body.add("paging", paging(page, mine.size()));
            send(ex, 200, body);
            return;
        }
        if (p[2].equals("count")) {
            if (mine.isEmpty()) { send(ex, 404, error("no conversations")); return; }
            JsonObject count = new JsonObject();
            count.addProperty("count", mine.size());
            send(ex, 200, count);
            return;
        }
        JsonObject c = conversations.get(p[2]);
        if (c == null || !mine.contains(c)) { send(ex, 404, error("no conversation")); return; }
        if (p.length == 3) {
            JsonObject o = c.deepCopy();
            o.remove("threads");
            o.remove("timeline");
            o.remove("customFields");
            // Its own first thread, and the links in its threads to stored articles.
            JsonObject first = c.getAsJsonArray("threads").get(0).getAsJsonObject(), firstThread = new JsonObject();
            for (String key : List.of("id", "createdBy", "createdAt")) firstThread.add(key, first.get(key));
            firstThread.add("preview", first.get("body"));
            o.add("firstThread", firstThread);
            StringBuilder bodies = new StringBuilder();
            for (JsonElement t : c.getAsJsonArray("threads")) bodies.append(t.getAsJsonObject().get("body").getAsString());
            o.add("linkedArticleIds", linkedArticleIds(bodies.toString()));
            send(ex, 200, o);
        } else if (p[3].equals("reply") && method.equals("POST")) {
            JsonObject body = body(ex);
            addThread(c, body.get("text").getAsString(), "customer", body.getAsJsonArray("attachmentIds"));
            send(ex, 201, null);
        } else if (p[3].equals("subscribe")) {
            // Only the device id is recorded; the server never sends a notification to it or to
            // any push token.
            pushTokens.put("conversation/" + c.get("id").getAsString(), body(ex).get("deviceId").getAsString());
            send(ex, 204, null);
        } else if (p[3].equals("threads") && p.length == 4) {
            List<JsonObject> threads = new ArrayList<>();
            // Newest first, as the SDK pages them: each later page brings older threads.
            for (JsonElement t : c.getAsJsonArray("threads")) threads.add(0, t.getAsJsonObject());
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            JsonArray items = new JsonArray();
            for (JsonObject t : page(threads, page)) items.add(t);
            JsonObject body = items(items);
            body.add("paging", paging(page, threads.size()));
            send(ex, 200, body);
        } else {
            JsonObject t = thread(c, p[4]);
            if (t == null) { send(ex, 404, error("no thread")); return; }
            if (p.length == 6 && p[5].equals("read")) {
                t.addProperty("customerViewed", true);
                send(ex, 204, null);
            } else if (p.length == 6 && p[5].equals("attachment")) {
                // Named by its thread (its first file) or by the attachment's own id.
                JsonArray ids = t.getAsJsonArray("attachmentIds");
                String file = t.get("id").getAsString().equals(p[4]) ? (ids.size() == 0 ? null : ids.get(0).getAsString()) : p[4];
                Attachment a = file == null ? null : attachments.get(file);
                if (a == null) { send(ex, 404, error("no attachment")); return; }
                sendBytes(ex, a.type(), a.bytes());
            } else {
                send(ex, 404, error("unknown call"));
            }
        }
    }

    /** Adds a message to a conversation, as the agent's side does from the help desk. */
    public synchronized void addAgentReply(String conversationId, String text) {
        addThread(conversations.get(conversationId), text, "agent", new JsonArray());
    }

    private void addThread(JsonObject c, String text, String by, JsonArray attachmentIds) {
        JsonObject t = new JsonObject();
        t.addProperty("id", UUID.randomUUID().toString());
        t.addProperty("body", text);
        // The customer's own threads are "self"; an agent's carry the first agent's name and initials.
        JsonObject author = by.equals("customer") ? new JsonObject() : config.getAsJsonArray("agents").get(0).getAsJsonObject().deepCopy();
        author.addProperty("isSelf", by.equals("customer"));
        t.add("createdBy", author);
        t.addProperty("createdAt", Instant.now().toString());
        t.add("attachmentIds", attachmentIds == null ? new JsonArray() : attachmentIds);
        JsonArray files = new JsonArray();
        for (JsonElement id : t.getAsJsonArray("attachmentIds")) {
            Attachment a = attachments.get(id.getAsString());
            JsonObject f = new JsonObject();
            f.addProperty("id", id.getAsString());
            f.addProperty("createdAt", t.get("createdAt").getAsString());
            f.addProperty("mimeType", a == null ? "application/octet-stream" : a.type());
            f.addProperty("filename", a == null ? id.getAsString() : a.name());
            files.add(f);
        }
        t.add("attachments", files);
        c.getAsJsonArray("threads").add(t);
    }

    private static JsonObject thread(JsonObject c, String id) {
        for (JsonElement t : c.getAsJsonArray("threads")) {
            JsonObject o = t.getAsJsonObject();
            if (o.get("id").getAsString().equals(id) || o.getAsJsonArray("attachmentIds").contains(new JsonPrimitive(id))) return o;
        }
        return null;
    }

    private JsonObject article(String id) {
        for (JsonObject a : articles) if (a.get("id").getAsString().equals(id)) return a;
        return null;
    }

    private static JsonObject preview(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.get("id").getAsString());
        o.addProperty("name", a.get("name").getAsString());
        o.addProperty("url", a.get("url").getAsString());
        String text = a.get("text").getAsString().replaceAll("<[^>]*>", "");
        o.addProperty("preview", text.length() > 80 ? text.substring(0, 80) : text);
        return o;
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    static int pages(int count) {
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static JsonObject paging(int page, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("pages", pages(count));
        o.addProperty("count", count);
        return o;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static String firstLine(String text) {
        String line = text.strip().split("\n", 2)[0];
        return line.length() > 60 ? line.substring(0, 60) : line;
    }

    /** The email of the "Beacon Email=...,DeviceId=..." (or Signature=...) header. */
    static String email(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // No signature or device id is checked: whatever follows Email= is taken as the caller,
        // and a missing header or Email part gives the empty string, which then matches only
        // conversations stored with an empty email.
        if (auth == null || !auth.startsWith("Beacon ")) return "";
        for (String part : auth.substring("Beacon ".length()).split(",")) {
            if (part.startsWith("Email=")) return part.substring("Email=".length());
        }
        return "";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            String[] pair = kv.split("=", 2);
            q.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/json");
        sendBytes(ex, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        sendBytes(ex, 200, bytes);
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
