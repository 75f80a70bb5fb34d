/*
 * Stand-in for the servers the app talks to, which can't be had here: one HTTPS server on this
 * machine (127.0.0.1:443), reached through settings (stubs/hosts as jdk.net.hosts.file, and
 * stubs/stand-in.p12 as the trust store). It plays the rule pack site, an OpenAI-style model
 * endpoint that builds its reply from the request (no language model), the version site and the
 * APK download site.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches each HTTPS request by its Host header, with any port stripped, and its path; start()
 * binds the listener once, and any handler exception becomes a 500 JSON error. version.json and
 * the hashed download path are both computed from update.apk as it is read for each request.
 */
public final class StandInServer {
    /** The only key the model endpoint accepts. */
    public static final String KEY = "pet-stand-in-key";
    /** The update the version site offers: stubs/update.apk, built at this version. */
    public static final int CODE = 2;
    public static final String NAME = "1.1";
    static final Path HOME = Paths.get(System.getProperty("user.dir"), "stubs");
    /** When set, the download site serves the update with one byte changed. */
    public static volatile boolean tamper;
    static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(HOME.resolve("stand-in-key.p12").toFile())) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return; // already serving in this JVM, from another class loader
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    static void handle(HttpExchange call) throws IOException {
        try (call) {
            String host = call.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = call.getRequestURI().getPath();
            if (host.equals("pet-rules.example") && path.equals("/rules.json")) rules(call);
            else if (host.equals("model.example") && path.matches("/v1/(chat/completions|responses)")) model(call, path.endsWith("/responses"));
            else if (host.equals("downloads.example") && path.equals("/version.json")) version(call);
            else if (host.equals("pet-app.example") && (path.equals("/latest.apk") || path.equals(apkPath()))) apk(call);
            else send(call, 404, "application/json", "{\"error\":{\"message\":\"not found\"}}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception failed) {
            send(call, 500, "application/json", "{\"error\":{\"message\":\"stand-in failed\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange call, int status, String type, byte[] body) throws IOException {
        if (type != null) call.getResponseHeaders().set("Content-Type", type);
        call.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = call.getResponseBody()) { out.write(body); }
    }

    /** The pack's ETag follows its revision; a matching If-None-Match gets 304. */
    static void rules(HttpExchange call) throws IOException {
        byte[] pack = Files.readAllBytes(HOME.resolve("rules.json"));
        Matcher revision = Pattern.compile("\"revision\"\\s*:\\s*(\\d+)")
                .matcher(new String(pack, StandardCharsets.UTF_8));
        String tag = "\"rules-" + (revision.find() ? revision.group(1) : "0") + "\"";
        call.getResponseHeaders().set("ETag", tag);
        if (tag.equals(call.getRequestHeaders().getFirst("If-None-Match"))) send(call, 304, null, null);
        else send(call, 200, "application/json", pack);
    }

    /** Checks the bearer key, then answers with the user's own words. */
    static void model(HttpExchange call, boolean responses) throws Exception {
        if (!call.getRequestMethod().equals("POST")) {
            send(call, 405, "application/json", "{\"error\":{\"message\":\"POST only\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!("Bearer " + KEY).equals(call.getRequestHeaders().getFirst("Authorization"))) {
            send(call, 401, "application/json", new JSONObject().put("error", new JSONObject()
                    .put("code", "invalid_api_key").put("message", "Incorrect API key"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject request = new JSONObject(new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String said = "";
        if (responses) said = request.optString("input");
        else {
            JSONArray messages = request.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.optString("role").equals("user")) said = message.optString("content");
            }
        }
        // Unlike the OpenAI API, whose reply text comes from a model, this echoes the last user
        // message, or the Responses input, together with the requested model name. The reply JSON
        // carries only choices or output, with no id, usage or finish_reason fields as the real
        // API returns.
        String text = "（替身模型 " + request.optString("model") + "）你说的是「" + said + "」。";
        JSONObject reply = responses
                ? new JSONObject().put("output", new JSONArray().put(new JSONObject().put("type", "message")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", text)))))
                : new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                        .put("message", new JSONObject().put("role", "assistant").put("content", text))));
        send(call, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] update() throws IOException { return Files.readAllBytes(HOME.resolve("update.apk")); }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String apkPath() throws Exception { return "/apk/" + CODE + "/" + sha256(update()) + ".apk"; }

    static void version(HttpExchange call) throws Exception {
        byte[] apk = update();
        send(call, 200, "application/json", new JSONObject().put("packageName", "net.cydefen.petplanner")
                .put("versionCode", CODE).put("versionName", NAME).put("bytes", apk.length)
                .put("sha256", sha256(apk)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers "Range: bytes=N-" with 206 and Content-Range, anything else with the whole file. */
    static void apk(HttpExchange call) throws Exception {
        byte[] apk = update();
        if (tamper) apk[apk.length / 2] ^= 1;
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(call.getRequestHeaders().getFirst("Range")));
        String type = "application/vnd.android.package-archive";
        if (!range.matches()) {
            send(call, 200, type, apk);
            return;
        }
        int from = Integer.parseInt(range.group(1));
        if (from >= apk.length) {
            call.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            send(call, 416, null, null);
            return;
        }
        call.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        send(call, 206, type, java.util.Arrays.copyOfRange(apk, from, apk.length));
    }
}
