/*
 * Replacement for the VPN app's API servers (config, status, subscription, push_notification,
 * location), which cannot be had. A small HTTP server on 127.0.0.1 that answers the calls as the
 * app makes them, from its own data: the config comes from config.json beside this file (the
 * ConfigModels schema), encrypted per device as the app decrypts it; the status comes from the
 * account records it keeps per device. A device without a record is not entitled; only
 * recordEntitlement (a test's own call) creates one.
 */
package stubs.vpnapi;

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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VpnApiServer {
    public static final Path DEFAULT_CONFIG = Paths.get("stubs/server/stubs/vpnapi/config.json");
    /** How long a served config may be used from the app's cache (the expiry the app reads from pkey). */
    static final long CONFIG_TTL_MILLIS = 24L * 60 * 60 * 1000;

    private final Path configFile;
    private final String locationIsoCode;
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, String> receivedSubscriptions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public VpnApiServer(Path configFile, String locationIsoCode) {
        this.configFile = configFile;
        this.locationIsoCode = locationIsoCode;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL to point the app at. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/app/config", ex -> serve(ex, () -> config(query(ex))));
        server.createContext("/v1/app/status", ex -> serve(ex, () -> status(query(ex))));
        server.createContext("/v1/app/subscription", ex -> serve(ex, () -> subscription(query(ex))));
        server.createContext("/v1/app/push_notification", ex -> serve(ex, () -> pushToken(query(ex))));
        server.createContext("/v2/location", ex -> serve(ex, this::location));
        server.createContext("/files/", this::file);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Records an account for a device; the server itself never does. */
    public void recordEntitlement(String hardwareId, String status, long expiryEpochSeconds) {
        JsonObject account = new JsonObject();
        account.addProperty("status", status);
        account.addProperty("expiry", Long.toString(expiryEpochSeconds));
        account.addProperty("linked", true);
        accounts.put(hardwareId, account);
    }

    public String subscriptionOf(String hardwareId) {
        return receivedSubscriptions.get(hardwareId);
    }

    public String pushTokenOf(String hardwareId) {
        return pushTokens.get(hardwareId);
    }

    private Reply config(Map<String, String> q) throws Exception {
        String id = q.get("hardware_id");
        if (id == null || id.isEmpty()) return new Reply(400, "{\"error\":\"hardware_id missing\"}");
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8)).getAsJsonObject();
        root.addProperty("uid", id);
        // Download links name the host that serves the files: this server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (com.google.gson.JsonElement app : root.getAsJsonArray("apps")) {
            JsonObject entry = app.getAsJsonObject();
            if (entry.has("downloadURL")) entry.addProperty("downloadURL", onThisHost(entry.get("downloadURL").getAsString(), base));
            JsonObject sideload = entry.getAsJsonObject("sideload");
            if (sideload != null && sideload.has("downloadURL")) sideload.addProperty("downloadURL", onThisHost(sideload.get("downloadURL").getAsString(), base));
        }
        root.addProperty("pkey", (System.currentTimeMillis() + CONFIG_TTL_MILLIS) + ":" + hex(sha1(id + ":" + random.nextLong())).substring(0, 16));
        return new Reply(200, encrypt(root.toString(), id));
    }

    private static String onThisHost(String url, String base) {
        String rest = url.substring(url.indexOf("://") + 3);
        return base + (rest.indexOf('/') < 0 ? "" : rest.substring(rest.indexOf('/')));
    }

    /** The partner packages the config links to, from files/ beside the config. */
    private void file(HttpExchange ex) throws IOException {
        Path file = configFile.resolveSibling("files").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private Reply status(Map<String, String> q) {
        String id = q.get("hardware_id");
        JsonObject account = id == null ? null : accounts.get(id);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("status", "TERMINATED");
            account.addProperty("linked", false);
        }
        return new Reply(200, account.toString());
    }

    /** Keeps what the app reports; a reported purchase cannot be checked here, so it entitles nothing. */
    private Reply subscription(Map<String, String> q) {
        String id = q.get("hardware_id");
        String token = q.get("sub_token");
        if (id == null || token == null) return new Reply(400, "{\"error\":\"hardware_id and sub_token needed\"}");
        receivedSubscriptions.put(id, token);
        return new Reply(200, "{\"result\":\"received\"}");
    }

    private Reply pushToken(Map<String, String> q) {
        String id = q.get("hardware_id");
        String token = q.get("push_token");
        if (id == null || token == null) return new Reply(400, "{\"error\":\"hardware_id and push_token needed\"}");
        pushTokens.put(id, token);
        return new Reply(200, "{\"result\":\"registered\"}");
    }

    private Reply location() {
        return new Reply(200, "{\"iso_code\":\"" + locationIsoCode + "\"}");
    }

    /**
     * "<16-character IV>:<Base64 without padding>" of AES/OFB/NoPadding, keyed by the first 32
     * hex digits of SHA-1(hardware_id): the form the app decrypts.
     */
    static String encrypt(String plain, String hardwareId) throws Exception {
        String key = hex(sha1(hardwareId)).substring(0, 32);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder iv = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 16; i++) iv.append(alphabet.charAt(random.nextInt(alphabet.length())));
        Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return iv + ":" + Base64.getEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] sha1(String s) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private interface Handler {
        Reply handle() throws Exception;
    }

    private static final class Reply {
        final int code;
        final String body;
        Reply(int code, String body) { this.code = code; this.body = body; }
    }

    private static void serve(HttpExchange ex, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.handle();
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs it standalone: java ... stubs.vpnapi.VpnApiServer [port] [config.json] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path config = args.length > 1 ? Paths.get(args[1]) : DEFAULT_CONFIG;
        System.out.println("VPN API replacement at " + new VpnApiServer(config, "US").start(port));
    }
}
