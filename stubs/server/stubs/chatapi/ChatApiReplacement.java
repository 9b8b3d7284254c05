/*
 * Replacement for the live chat's API and its realtime service (the chat servers cannot be had),
 * for runs and tests on this machine: an HTTP server for the chat API calls that
 * ChatApiService makes, and a WebSocket server speaking the part of the Pusher protocol the
 * Pusher client uses (connection, ping, subscribe with auth, channel events, client events).
 * Chats, their events, attachments and ratings are kept as they come; every stored event is
 * announced on the chat's private channel. The agent's side is the host's: postAgentMessage (or
 * POST /agent/chats/{chatId}/messages with the text as body) makes an agent join, type and write;
 * postAgentAttachment makes that agent send a file.
 */
package stubs.chatapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ChatApiReplacement implements AutoCloseable {
    /** The app key the Pusher client connects with (ChatHosts.pusherKey). */
    public static final String APP_KEY = "chat-replacement";
    private static final String SECRET = "chat-replacement-secret";
    private static final int PAGE_SIZE = 25;
    private static final AtomicLong CLOCK = new AtomicLong();
    private static final Pattern CHAT_PATH = Pattern.compile("^/v1/chats/([^/]+)(?:/([^/]+))?(?:/([^/]+))?$");

    private final Map<String, Chat> chats = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final HttpServer http;
    private final Realtime realtime;

    /** One chat as the server keeps it. */
    public static final class Chat {
        public final String id;
        public final String token;
        public final String createdAt = now();
        public final JsonObject customer;
        public final List<JsonObject> events = new ArrayList<>();
        public volatile JsonObject agent;
        public volatile String closedAt;
        public volatile JsonObject rating;
        public volatile boolean beaconClosed;
        public volatile boolean customerTyping;
        public final JsonObject request;

        Chat(String id, String token, JsonObject customer, JsonObject request) {
            this.id = id;
            this.token = token;
            this.customer = customer;
            this.request = request;
        }
    }

    private ChatApiReplacement() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        realtime = new Realtime();
        realtime.setReuseAddr(true);
        realtime.start();
        if (!realtime.started.await(10, TimeUnit.SECONDS)) throw new IOException("realtime server did not start");
    }

    /** Starts both servers on free ports of 127.0.0.1. */
    public static ChatApiReplacement start() throws IOException, InterruptedException {
        return new ChatApiReplacement();
    }

    /** The chat API's base URL (ChatHosts.chatApiBaseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The realtime socket's port on 127.0.0.1 (ChatHosts.pusherHost / pusherPort). */
    public int realtimePort() {
        return realtime.getPort();
    }

    public Chat chat(String chatId) {
        return chats.get(chatId);
    }

    public Set<String> chatIds() {
        return chats.keySet();
    }

    /** True once a socket has subscribed to the chat's private and presence channels. */
    public boolean isListening(String chatId) {
        return !realtime.subscribers.getOrDefault(privateChannel(chatId), Set.of()).isEmpty()
                && !realtime.subscribers.getOrDefault(presenceChannel(chatId), Set.of()).isEmpty();
    }

    /**
     * The agent's side: the agent joins the chat if none has yet, shows typing, then writes text.
     * Returns the new event's id.
     */
    public String postAgentMessage(String chatId, String agentName, String text) {
        Chat chat = chats.get(chatId);
        if (chat == null) throw new IllegalArgumentException("No chat " + chatId);
        if (chat.agent == null) {
            chat.agent = user(ids.incrementAndGet(), "agent", agentName);
            JsonObject joined = new JsonObject();
            joined.addProperty("chatId", chatId);
            joined.add("agent", chat.agent);
            joined.addProperty("createdAt", now());
            realtime.send(presenceChannel(chatId), "client-agent-typing", "{\"isNote\":false}");
            realtime.send(privateChannel(chatId), "chat.agent.joined", joined.toString());
        } else {
            realtime.send(presenceChannel(chatId), "client-agent-typing", "{\"isNote\":false}");
        }
        return store(chat, event(chat.agent, text, null)).get("id").getAsString();
    }

    /** The assigned agent (see postAgentMessage) sends a file; it is served like an uploaded one. */
    public String postAgentAttachment(String chatId, String fileName, String type, byte[] content) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.agent == null) throw new IllegalArgumentException("No agent in chat " + chatId);
        String id = String.valueOf(ids.incrementAndGet());
        files.put(id, content);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", id);
        attachment.addProperty("name", fileName);
        attachment.addProperty("url", baseUrl() + "v1/attachments/" + id);
        attachment.addProperty("size", content.length);
        attachment.addProperty("type", type);
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);
        return store(chat, event(chat.agent, "", attachments)).get("id").getAsString();
    }

    @Override
    public void close() throws Exception {
        http.stop(0);
        realtime.stop(1000);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            if (path.startsWith("/agent/chats/") && path.endsWith("/messages") && method.equals("POST")) {
                String chatId = path.substring("/agent/chats/".length(), path.length() - "/messages".length());
                reply(exchange, 200, "{\"id\":\"" + postAgentMessage(chatId, "Agent", new String(body, StandardCharsets.UTF_8)) + "\"}");
            } else if ((m = Pattern.compile("^/v2/beacon/([^/]+)/agents$").matcher(path)).matches()) {
                JsonArray agents = new JsonArray();
                for (Chat chat : chats.values()) {
                    if (chat.agent != null) agents.add(beaconAgent(chat.agent));
                }
                JsonObject result = new JsonObject();
                result.add("agents", agents);
                reply(exchange, 200, result.toString());
            } else if (path.startsWith("/v1/attachments/") && method.equals("GET")) {
                byte[] file = files.get(path.substring("/v1/attachments/".length()));
                if (file == null) error(exchange, 404, "Not found");
                else {
                    exchange.sendResponseHeaders(200, file.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(file); }
                }
            } else {
                String token = bearer(exchange);
                if (token == null) error(exchange, 401, "Unauthorized");
                else if (path.equals("/v1/pusher/auth") && method.equals("POST")) pusherAuth(exchange, token, body);
                else if ((m = CHAT_PATH.matcher(path)).matches()) chatCall(exchange, token, method, m, body);
                else error(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void chatCall(HttpExchange exchange, String token, String method, Matcher m, byte[] body) throws IOException {
        String chatId = m.group(1);
        String part = m.group(2);
        String sub = m.group(3);
        Chat chat = chats.get(chatId);
        if (part == null && method.equals("PUT")) {
            if (chat == null) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                chat = new Chat(chatId, token, user(ids.incrementAndGet(), "customer", null), request);
                chats.put(chatId, chat);
                String first = request.has("message") ? request.get("message").getAsString() : "";
                if (!first.isEmpty()) store(chat, event(chat.customer, first, null));
            }
            reply(exchange, 200, envelope(chat).toString());
            return;
        }
        if (chat == null) { error(exchange, 404, "Chat not found"); return; }
        if (!chat.token.equals(token)) { error(exchange, 403, "Forbidden"); return; }
        if (part == null && method.equals("GET")) {
            reply(exchange, 200, envelope(chat).toString());
        } else if ("messages".equals(part) && sub != null && method.equals("PUT")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (findEvent(chat, sub) == null) {
                JsonObject event = event(chat.customer, request.get("body").getAsString(), null);
                event.addProperty("id", sub);
                store(chat, event);
            }
            reply(exchange, 200, envelope(chat).toString());
        } else if ("attachments".equals(part) && method.equals("POST")) {
            reply(exchange, 200, store(chat, attachmentEvent(chat, exchange, body)).toString());
        } else if ("events".equals(part) && "count".equals(sub) && method.equals("GET")) {
            long count;
            synchronized (chat) { count = chat.events.stream().filter(e -> "message".equals(e.get("type").getAsString())).count(); }
            JsonObject results = new JsonObject();
            results.addProperty(chat.id, count);
            JsonObject result = new JsonObject();
            result.add("results", results);
            reply(exchange, 200, result.toString());
        } else if ("events".equals(part) && sub != null && method.equals("GET")) {
            JsonObject event = findEvent(chat, sub);
            if (event == null) error(exchange, 404, "Event not found");
            else reply(exchange, 200, event.toString());
        } else if ("events".equals(part) && method.equals("GET")) {
            reply(exchange, 200, eventsPage(chat, query(exchange, "page")).toString());
        } else if ("beacon-closed".equals(part) && method.equals("PUT")) {
            chat.beaconClosed = true;
            reply(exchange, 200, chat.customer.toString());
        } else if ("leave".equals(part) && method.equals("PUT")) {
            if (chat.closedAt == null) {
                chat.closedAt = now();
                realtime.send(privateChannel(chatId), "chat.ended", "{\"chatId\":\"" + chatId + "\",\"reason\":\""
                        + (chat.agent != null ? "USER_END_CHAT" : "USER_END_CHAT_UNASSIGNED") + "\"}");
            }
            reply(exchange, 200, envelope(chat).toString());
        } else if ("rating".equals(part) && method.equals("POST")) {
            chat.rating = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            error(exchange, 404, "Not found");
        }
    }

    /** Signs the socket's subscription to a chat channel, as the realtime service checks it. */
    private void pusherAuth(HttpExchange exchange, String token, byte[] body) throws IOException {
        Map<String, Part> form = multipart(exchange, body);
        String socketId = form.get("socket_id").text();
        String channel = form.get("channel_name[0]").text();
        Chat chat = chats.get(channel.replaceFirst("^(private|presence)-chat-", ""));
        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        if (chat == null || !chat.token.equals(token)) {
            result.addProperty("status", 403);
            data.addProperty("auth", "");
        } else {
            String channelData = null;
            if (channel.startsWith("presence-")) {
                JsonObject member = new JsonObject();
                member.addProperty("user_id", "customer-" + chat.customer.get("id").getAsLong());
                member.add("user_info", new JsonObject());
                channelData = member.toString();
                data.addProperty("channel_data", channelData);
            }
            result.addProperty("status", 200);
            data.addProperty("auth", APP_KEY + ":" + sign(socketId + ":" + channel + (channelData != null ? ":" + channelData : "")));
        }
        result.add("data", data);
        JsonObject map = new JsonObject();
        map.add(channel, result);
        reply(exchange, 200, map.toString());
    }

    private JsonObject attachmentEvent(Chat chat, HttpExchange exchange, byte[] body) {
        Part file = null;
        for (Part part : multipart(exchange, body).values()) {
            if (part.filename != null) file = part;
        }
        if (file == null) throw new IllegalArgumentException("No file in the upload");
        String id = String.valueOf(ids.incrementAndGet());
        files.put(id, file.content);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", id);
        attachment.addProperty("name", file.filename);
        attachment.addProperty("url", baseUrl() + "v1/attachments/" + id);
        attachment.addProperty("size", file.content.length);
        attachment.addProperty("type", file.contentType);
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);
        return event(chat.customer, "", attachments);
    }

    private JsonObject eventsPage(Chat chat, String pageParam) {
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
        JsonArray results = new JsonArray();
        int total;
        synchronized (chat) {
            total = chat.events.size();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) results.add(chat.events.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("hasMore", page * PAGE_SIZE < total);
        JsonObject result = new JsonObject();
        result.add("results", results);
        result.add("pagination", pagination);
        return result;
    }

    /** Keeps the event and announces it on the chat's private channel. */
    private JsonObject store(Chat chat, JsonObject event) {
        synchronized (chat) { chat.events.add(event); }
        realtime.send(privateChannel(chat.id), "chat.message.added",
                "{\"chatId\":\"" + chat.id + "\",\"eventId\":\"" + event.get("id").getAsString() + "\"}");
        return event;
    }

    private JsonObject findEvent(Chat chat, String eventId) {
        synchronized (chat) {
            for (JsonObject event : chat.events) {
                if (event.get("id").getAsString().equals(eventId)) return event;
            }
        }
        return null;
    }

    private JsonObject event(JsonObject author, String body, JsonArray attachments) {
        JsonObject event = new JsonObject();
        event.addProperty("id", String.valueOf(ids.incrementAndGet()));
        event.addProperty("type", "message");
        event.addProperty("body", body);
        event.add("author", author);
        if (attachments != null) event.add("attachments", attachments);
        event.addProperty("createdAt", now());
        return event;
    }

    private JsonObject envelope(Chat chat) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("id", chat.id);
        envelope.addProperty("createdAt", chat.createdAt);
        envelope.addProperty("updatedAt", now());
        envelope.addProperty("closedAt", chat.closedAt);
        if (chat.agent != null) envelope.add("agent", chat.agent);
        envelope.add("customer", chat.customer);
        JsonArray channels = new JsonArray();
        channels.add(privateChannel(chat.id));
        channels.add(presenceChannel(chat.id));
        envelope.add("channels", channels);
        return envelope;
    }

    private static JsonObject user(long id, String type, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("type", type);
        user.addProperty("displayName", name);
        user.addProperty("initials", name == null ? null : name.substring(0, 1));
        return user;
    }

    private static JsonObject beaconAgent(JsonObject agent) {
        JsonObject result = new JsonObject();
        result.add("id", agent.get("id"));
        result.add("name", agent.get("displayName"));
        result.add("initials", agent.get("initials"));
        return result;
    }

    private static String privateChannel(String chatId) {
        return "private-chat-" + chatId;
    }

    private static String presenceChannel(String chatId) {
        return "presence-chat-" + chatId;
    }

    /** The server's clock to the millisecond, as the app keeps event times; no two events share one. */
    private static String now() {
        long millis = CLOCK.updateAndGet(last -> Math.max(last + 1, Instant.now().toEpochMilli()));
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toString();
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || header.length() == "Bearer ".length()) return null;
        return header.substring("Bearer ".length());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        reply(exchange, status, error.toString());
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String filename;
        String contentType;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String section : raw.split(Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = section.substring(0, split);
            String content = section.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Part part = new Part();
            part.content = content.getBytes(StandardCharsets.ISO_8859_1);
            String name = null;
            for (String header : headers.split("\r\n")) {
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(header);
                if (header.toLowerCase().startsWith("content-disposition") && n.find()) name = n.group(1);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(header);
                if (header.toLowerCase().startsWith("content-disposition") && f.find()) part.filename = f.group(1);
                if (header.toLowerCase().startsWith("content-type:")) part.contentType = header.substring("content-type:".length()).trim();
            }
            if (name != null) parts.put(name, part);
        }
        return parts;
    }

    // ---- Realtime (Pusher protocol 7) ----

    private final class Realtime extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        /** channel -> the sockets subscribed to it. */
        final Map<String, Set<WebSocket>> subscribers = new ConcurrentHashMap<>();

        Realtime() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        void send(String channel, String event, String data) {
            JsonObject message = new JsonObject();
            message.addProperty("event", event);
            message.addProperty("channel", channel);
            message.addProperty("data", data);
            for (WebSocket socket : subscribers.getOrDefault(channel, Set.of())) socket.send(message.toString());
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String socketId = ids.incrementAndGet() + "." + ids.incrementAndGet();
            socket.setAttachment(socketId);
            JsonObject data = new JsonObject();
            data.addProperty("socket_id", socketId);
            data.addProperty("activity_timeout", 120);
            JsonObject message = new JsonObject();
            message.addProperty("event", "pusher:connection_established");
            message.addProperty("data", data.toString());
            socket.send(message.toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String event = message.get("event").getAsString();
            if (event.equals("pusher:ping")) {
                socket.send("{\"event\":\"pusher:pong\",\"data\":\"{}\"}");
            } else if (event.equals("pusher:subscribe")) {
                subscribe(socket, data(message));
            } else if (event.equals("pusher:unsubscribe")) {
                subscribers.getOrDefault(data(message).get("channel").getAsString(), Set.of()).remove(socket);
            } else if (event.startsWith("client-")) {
                String channel = message.get("channel").getAsString();
                if (!subscribers.getOrDefault(channel, Set.of()).contains(socket)) return;
                Chat chat = chats.get(channel.replaceFirst("^(private|presence)-chat-", ""));
                if (chat != null && event.startsWith("client-customer-typing")) chat.customerTyping = event.equals("client-customer-typing");
                for (WebSocket other : subscribers.get(channel)) {
                    if (other != socket) other.send(text);
                }
            }
        }

        private JsonObject data(JsonObject message) {
            JsonElement data = message.get("data");
            return data.isJsonObject() ? data.getAsJsonObject() : JsonParser.parseString(data.getAsString()).getAsJsonObject();
        }

        private void subscribe(WebSocket socket, JsonObject data) {
            String channel = data.get("channel").getAsString();
            String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : null;
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            String expected = APP_KEY + ":" + sign(socket.getAttachment() + ":" + channel + (channelData != null ? ":" + channelData : ""));
            // Every channel needs a matching auth here, so a subscription to a public channel (no
            // private- or presence- prefix) sent without auth gets this error, whereas Pusher
            // subscribes public channels with no auth check.
            if (!auth.equals(expected)) {
                socket.send("{\"event\":\"pusher:error\",\"data\":{\"code\":4009,\"message\":\"Invalid signature for " + channel + "\"}}");
                return;
            }
            // No pusher_internal:member_added goes to the channel's other sockets here, whereas
            // Pusher tells each presence member when a new member subscribes.
            subscribers.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(socket);
            String succeeded = "{}";
            // The presence data names only the subscribing member, with count 1 and an empty
            // user_info, whereas Pusher lists every member already on the channel, each with the
            // user_info from its channel_data.
            if (channel.startsWith("presence-")) {
                String userId = JsonParser.parseString(channelData).getAsJsonObject().get("user_id").getAsString();
                JsonObject presence = new JsonObject();
                JsonArray ids = new JsonArray();
                ids.add(userId);
                JsonObject hash = new JsonObject();
                hash.add(userId, new JsonObject());
                presence.add("ids", ids);
                presence.add("hash", hash);
                presence.addProperty("count", 1);
                JsonObject wrapper = new JsonObject();
                wrapper.add("presence", presence);
                succeeded = wrapper.toString();
            }
            JsonObject message = new JsonObject();
            message.addProperty("event", "pusher_internal:subscription_succeeded");
            message.addProperty("channel", channel);
            message.addProperty("data", succeeded);
            socket.send(message.toString());
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            // A closing socket is simply dropped from its channels; unlike Pusher, no
            // pusher_internal:member_removed is sent to the members left on a presence channel.
            for (Set<WebSocket> sockets : subscribers.values()) sockets.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) started.countDown();
        }
    }
}
