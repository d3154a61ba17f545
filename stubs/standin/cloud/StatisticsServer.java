// A stand-in for the statistics and log-upload service (install registration, event records, S3 log upload) on loopback.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The statistics service as the app's statistics library calls it, all on one address:
 * <ul>
 * <li>POST /datav2/app/device/info registers an install (its uuid) and answers the event
 * service's endpoint (this server's /events), the levels to report and session credentials;</li>
 * <li>POST /events takes a record batch signed with such credentials and keeps each record;</li>
 * <li>POST /datav2/log/upload answers where a log zip goes (bucket, key, credentials);</li>
 * <li>PUT /&lt;bucket&gt;/&lt;key&gt; stores the zip (S3 path style, plain or aws-chunked body)
 * with its x-amz-meta-* headers, and GET gives it back.</li>
 * </ul>
 * The two /datav2 calls must carry a valid LKP1-HMAC-SHA256 signature for their uuid. Start it
 * by hand with {@code java standin.cloud.StatisticsServer [host] [port]} (default
 * 127.0.0.1:8023, the app's statistics.url).
 */
public class StatisticsServer {
    private static final String INVALID_TOKEN = "The security token included in the request is invalid.";
    private static final long CREDENTIAL_LIFETIME_MS = 60 * 60 * 1000L;

    /** A log zip as stored, with its metadata (the names without "x-amz-meta-"). */
    public static class StoredObject {
        public final byte[] data;
        public final Map<String, String> metadata;

        StoredObject(byte[] data, Map<String, String> metadata) {
            this.data = data;
            this.metadata = metadata;
        }
    }

    private static class Credentials {
        final String id = "ASIA" + randomHex(8).toUpperCase();
        final String secret = randomHex(20);
        final String token = randomHex(32);
        final long expireTime = System.currentTimeMillis() + CREDENTIAL_LIFETIME_MS;
        final String uuid;

        Credentials(String uuid) {
            this.uuid = uuid;
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Whether installs are told to report events (x-zentalia-collect). */
    public volatile boolean collect = true;
    /** The levels installs are told to report. */
    public volatile List<String> levels = new ArrayList<>(List.of("INFO", "WARNING", "ERROR"));
    private final Map<String, JsonObject> installs = new ConcurrentHashMap<>();
    private final Map<String, Credentials> credentials = new ConcurrentHashMap<>();
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> uploadRequests = new ConcurrentHashMap<>();
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public StatisticsServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8023;
        StatisticsServer server = new StatisticsServer(host, port);
        server.start();
        System.out.println("Statistics stand-in on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:8023", what the app's statistics.url names. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /** The registrations received, by install uuid. */
    public Map<String, JsonObject> installs() {
        return installs;
    }

    /** The event records received, each as the JSON the app sent. */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The stored objects, by "bucket/key". */
    public Map<String, StoredObject> objects() {
        return objects;
    }

    /** The upload requests answered, by the file key given out. */
    public Map<String, JsonObject> uploadRequests() {
        return uploadRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (method.equals("POST") && path.equals("/datav2/app/device/info")) {
                registerInstall(exchange, body);
            } else if (method.equals("POST") && path.equals("/datav2/log/upload")) {
                answerUpload(exchange, body);
            } else if (method.equals("POST") && (path.equals("/events") || path.equals("/events/"))) {
                putRecords(exchange, body);
            } else if (method.equals("PUT") && path.length() > 1) {
                putObject(exchange, path.substring(1), body);
            } else if (method.equals("GET") && objects.containsKey(path.substring(1))) {
                send(exchange, 200, "application/zip", objects.get(path.substring(1)).data);
            } else {
                sendJson(exchange, 404, error("NotFound", method + " " + path));
            }
        } catch (Exception e) {
            sendJson(exchange, 500, error("InternalError", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void registerInstall(HttpExchange exchange, byte[] body) throws Exception {
        String failure = checkSignature(exchange, body);
        if (failure != null) {
            sendJson(exchange, 403, error("SignatureDoesNotMatch", failure));
            return;
        }
        JsonObject install = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String uuid = install.get("uuid").getAsString();
        installs.put(uuid, install);
        Credentials issued = issue(uuid);
        String project = exchange.getRequestHeaders().getFirst("X-Zentalia-Project");
        JsonObject data = new JsonObject();
        data.addProperty("x-zentalia-collect", collect ? 1 : 0);
        data.addProperty("appLevel", gson.toJson(levels));
        data.addProperty("endpoint", baseUrl() + "/events");
        data.addProperty("content_type", "application/x-amz-json-1.1");
        data.addProperty("amz_target", "Firehose_20150804.PutRecordBatch");
        data.addProperty("streamname", "app-events-" + project);
        data.addProperty("service", "firehose");
        data.addProperty("region", "us-east-1");
        addCredentials(data, issued);
        data.addProperty("expireTime", issued.expireTime);
        sendJson(exchange, 200, success(data));
    }

    private void answerUpload(HttpExchange exchange, byte[] body) throws Exception {
        String failure = checkSignature(exchange, body);
        if (failure != null) {
            sendJson(exchange, 403, error("SignatureDoesNotMatch", failure));
            return;
        }
        JsonObject params = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String uuid = params.has("uuid") ? params.get("uuid").getAsString()
                : exchange.getRequestHeaders().getFirst("X-Zentalia-Uuid");
        String logType = params.has("logType") ? params.get("logType").getAsString() : "unknown";
        String id = params.has("confirmationID") ? params.get("confirmationID").getAsString() : randomHex(4);
        String fileKey = uuid + "/" + logType + "/" + id + "-" + System.currentTimeMillis() + ".zip";
        uploadRequests.put(fileKey, params);
        JsonObject data = new JsonObject();
        addCredentials(data, issue(exchange.getRequestHeaders().getFirst("X-Zentalia-Uuid")));
        data.addProperty("bucketName", "logs");
        data.addProperty("bucketRegion", "us-east-1");
        data.addProperty("fileKey", fileKey);
        data.addProperty("downloadUrl", baseUrl() + "/logs/" + fileKey);
        JsonArray metadata = new JsonArray();
        metadata.add("confirmation");
        metadata.add("subject");
        metadata.add("recipients");
        data.add("s3Metadata", metadata);
        sendJson(exchange, 200, success(data));
    }

    private void putRecords(HttpExchange exchange, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        Credentials issued = credentials.get(String.valueOf(headers.getFirst("X-Amz-Security-Token")));
        String authorization = String.valueOf(headers.getFirst("Authorization"));
        if (issued == null || issued.expireTime < System.currentTimeMillis()
                || !authorization.startsWith("AWS4-HMAC-SHA256 Credential=" + issued.id + "/")) {
            sendJson(exchange, 400, error("UnrecognizedClientException", INVALID_TOKEN));
            return;
        }
        JsonObject batch = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray records = batch.getAsJsonArray("Records");
        JsonArray responses = new JsonArray();
        int failed = 0;
        for (JsonElement record : records) {
            JsonObject result = new JsonObject();
            try {
                byte[] data = Base64.getDecoder().decode(record.getAsJsonObject().get("Data").getAsString());
                events.add(JsonParser.parseString(new String(data, StandardCharsets.UTF_8).trim()).getAsJsonObject());
                result.addProperty("RecordId", randomHex(16));
            } catch (RuntimeException e) {
                failed++;
                result.addProperty("ErrorCode", "InvalidArgumentException");
                result.addProperty("ErrorMessage", String.valueOf(e.getMessage()));
            }
            responses.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("FailedPutCount", failed);
        reply.addProperty("Encrypted", false);
        reply.add("RequestResponses", responses);
        sendJson(exchange, 200, reply);
    }

    private void putObject(HttpExchange exchange, String objectPath, byte[] body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String authorization = String.valueOf(headers.getFirst("Authorization"));
        Credentials issued = credentials.get(String.valueOf(headers.getFirst("X-Amz-Security-Token")));
        if (issued == null || !authorization.contains("Credential=" + issued.id + "/")) {
            sendJson(exchange, 403, error("InvalidAccessKeyId", "unknown credentials"));
            return;
        }
        if (!uploadRequests.containsKey(objectPath.substring(objectPath.indexOf('/') + 1))) {
            sendJson(exchange, 403, error("AccessDenied", "no upload was asked for " + objectPath));
            return;
        }
        String sha = headers.getFirst("x-amz-content-sha256");
        byte[] data = sha != null && sha.startsWith("STREAMING-") ? decodeChunked(body) : body;
        Map<String, String> metadata = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-amz-meta-")) {
                metadata.put(name.substring("x-amz-meta-".length()), header.getValue().get(0));
            }
        }
        objects.put(objectPath, new StoredObject(data, metadata));
        exchange.getResponseHeaders().add("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
        send(exchange, 200, null, new byte[0]);
    }

    /**
     * An aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with size 0.
     */
    private static byte[] decodeChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String line = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = line.indexOf(';');
            int size = Integer.parseInt(semicolon < 0 ? line.trim() : line.substring(0, semicolon), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    /**
     * Checks the LKP1-HMAC-SHA256 signature the app's interceptor computes: the key chain starts
     * from "LKP1" + uuid. Null when it holds, else what is wrong.
     */
    private static String checkSignature(HttpExchange exchange, byte[] body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String date = headers.getFirst("X-Zentalia-Date");
        String uuid = headers.getFirst("X-Zentalia-Uuid");
        String project = headers.getFirst("X-Zentalia-Project");
        String origin = headers.getFirst("X-Zentalia-Origin");
        String authorization = headers.getFirst("Authorization");
        if (date == null || uuid == null || project == null || origin == null || authorization == null) {
            return "missing X-Zentalia headers";
        }
        String payloadHash = sha256Hex(body);
        if (!payloadHash.equals(headers.getFirst("X-Zentalia-Content"))) {
            return "X-Zentalia-Content is not the body's SHA-256";
        }
        String host = headers.getFirst("Host");
        if (host.startsWith("[")) {
            host = host.substring(0, host.indexOf(']') + 1);
        } else if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String day = date.substring(0, 8);
        String signedHeaders = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";
        String canonicalRequest = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath() + "\n\n"
                + "host:" + host + "\nx-zentalia-date:" + date + "\nx-zentalia-origin:" + origin
                + "\nx-zentalia-project:" + project + "\nx-zentalia-uuid:" + uuid + "\n\n"
                + signedHeaders + "\n" + payloadHash;
        String scope = day + "/" + origin + "/" + project + "/zentalia_request";
        String stringToSign = "LKP1-HMAC-SHA256\n" + date + "\n" + scope + "\n"
                + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac(("LKP1" + uuid).getBytes(StandardCharsets.UTF_8), day);
        key = hmac(key, origin);
        key = hmac(key, project);
        key = hmac(key, "zentalia_request");
        String expected = "LKP1-HMAC-SHA256 Credential=zentalia/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + hex(hmac(key, stringToSign));
        return expected.equals(authorization) ? null : "signature does not match";
    }

    private Credentials issue(String uuid) {
        Credentials issued = new Credentials(uuid);
        credentials.put(issued.token, issued);
        return issued;
    }

    private static void addCredentials(JsonObject data, Credentials issued) {
        data.addProperty("id", issued.id);
        data.addProperty("cert", issued.secret);
        data.addProperty("token", issued.token);
    }

    private static JsonObject success(JsonObject data) {
        JsonObject api = new JsonObject();
        api.add("data", data);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "success");
        reply.add("api", api);
        return reply;
    }

    private static JsonObject error(String type, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("__type", type);
        reply.addProperty("message", message);
        return reply;
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return hex(random);
    }
}
