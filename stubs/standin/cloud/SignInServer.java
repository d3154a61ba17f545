// A plain stand-in for the voice-assistant sign-in services (splash check, splash page, authorize page, token service) on loopback.
package standin.cloud;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sign-in services as the app's voice-assistant pages call them, all on one address:
 * <ul>
 * <li>GET /apiv1/app/alexasplash/?appname=...&amp;ostype=... (AWS Signature Version 4 with the
 * key pair given at start, service execute-api, us-east-1) answers JSON usehost (1 for an app
 * named by {@link #useSplash}, else 0), status (1) and percent;</li>
 * <li>GET /splash-screen?client_id=...&amp;scope_data=... is a page whose buttons call
 * AlexaSplashScreen.setUpAlexa('') or AlexaSplashScreen.skipAlexa('');</li>
 * <li>GET /ap/oa?client_id&amp;scope&amp;scope_data&amp;response_type=code&amp;redirect_uri is a
 * page whose form (GET /ap/oa/consent) signs in (decision=allow: a redirect to
 * redirect_uri?code=&lt;new code&gt;&amp;scope=...) or refuses (decision=deny: a redirect to
 * redirect_uri?error_description=...&amp;error=access_denied);</li>
 * <li>POST /auth/o2/token (grant_type=authorization_code, code, client_id, client_secret,
 * redirect_uri) gives tokens for a code issued to that client and redirect_uri, once, and
 * 400 invalid_grant otherwise.</li>
 * </ul>
 * Start it by hand with {@code java standin.cloud.SignInServer [host] [port] [access key]
 * [secret key]} (default 127.0.0.1:8022, the address of the app's sign-in settings).
 */
public class SignInServer {
    /** A sign-in the authorize page was asked for, or a code given out for one. */
    private static class Grant {
        final String clientId;
        final String scope;
        final String redirectUri;

        Grant(String clientId, String scope, String redirectUri) {
            this.clientId = clientId;
            this.scope = scope;
            this.redirectUri = redirectUri;
        }
    }

    private final HttpServer server;
    private final String accessKey;
    private final String secretKey;
    /** Rollout percent by app name, for the apps that use the splash page. */
    private final Map<String, String> splashApps = new ConcurrentHashMap<>();
    private final Map<String, Grant> pending = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public SignInServer(String host, int port, String accessKey, String secretKey) throws IOException {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8022, args.length > 2 ? args[2] : "stand-in-access-key",
                args.length > 3 ? args[3] : "stand-in-security-key");
        server.start();
        System.out.println("Sign-in stand-in on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:8022". */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /** The app of that name gets usehost 1, with this rollout percent, from the splash check. */
    public void useSplash(String appName, String percent) {
        splashApps.put(appName, percent);
    }

    /** Whether the token service gave out this access token. */
    public boolean issued(String accessToken) {
        return accessTokens.contains(accessToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.startsWith("/apiv1/app/alexasplash")) {
                splashCheck(exchange, query);
            } else if (method.equals("GET") && path.equals("/splash-screen")) {
                splashPage(exchange, query);
            } else if (method.equals("GET") && path.equals("/ap/oa")) {
                authorizePage(exchange, query);
            } else if (method.equals("GET") && path.equals("/ap/oa/consent")) {
                consent(exchange, query);
            } else if (method.equals("POST") && path.equals("/auth/o2/token")) {
                token(exchange, form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void splashCheck(HttpExchange exchange, Map<String, String> query) throws Exception {
        if (!signatureHolds(exchange, query)) {
            send(exchange, 403, "application/json", "{\"message\":\"The request signature we calculated does not match the signature you provided.\"}");
            return;
        }
        String percent = splashApps.get(query.getOrDefault("appname", ""));
        JsonObject json = new JsonObject();
        json.addProperty("usehost", percent != null ? 1 : 0);
        json.addProperty("status", 1);
        json.addProperty("percent", percent != null ? percent : "0");
        send(exchange, 200, "application/json", json.toString());
    }

    /** Signs the request again with the key pair at the time of its X-Amz-Date and compares. */
    private boolean signatureHolds(HttpExchange exchange, Map<String, String> query) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        if (authorization == null || date == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date signedAt = format.parse(date);
        AWS4Signer signer = new AWS4Signer() {
            {
                overriddenDate = signedAt;
            }
        };
        signer.setServiceName("execute-api");
        signer.setRegionName("us-east-1");
        DefaultRequest<Void> request = new DefaultRequest<>("execute-api");
        request.setEndpoint(URI.create("http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getRawPath()));
        request.setHttpMethod(HttpMethodName.GET);
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            request.addParameter(parameter.getKey(), parameter.getValue());
        }
        signer.sign(request, new BasicAWSCredentials(accessKey, secretKey));
        return authorization.equals(request.getHeaders().get("Authorization"));
    }

    private void splashPage(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.getOrDefault("client_id", "").isEmpty()) {
            send(exchange, 400, "text/html", "<html><body>client_id missing</body></html>");
            return;
        }
        send(exchange, 200, "text/html", "<html><body><p>Set up your speaker's voice assistant?</p>"
                + "<button id=\"setup\" onclick=\"AlexaSplashScreen.setUpAlexa('')\">Set up</button>"
                + "<button id=\"skip\" onclick=\"AlexaSplashScreen.skipAlexa('')\">Skip</button></body></html>");
    }

    private void authorizePage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String clientId = query.getOrDefault("client_id", "");
        String redirectUri = query.getOrDefault("redirect_uri", "");
        if (clientId.isEmpty() || redirectUri.isEmpty() || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "text/html", "<html><body>client_id, redirect_uri and response_type=code are needed</body></html>");
            return;
        }
        String id = UUID.randomUUID().toString();
        pending.put(id, new Grant(clientId, query.getOrDefault("scope", ""), redirectUri));
        send(exchange, 200, "text/html", "<html><body><form id=\"consent\" action=\"/ap/oa/consent\" method=\"get\">"
                + "<input type=\"hidden\" name=\"request\" value=\"" + id + "\">"
                + "<button id=\"signin\" type=\"submit\" name=\"decision\" value=\"allow\">Sign in</button>"
                + "<button id=\"refuse\" type=\"submit\" name=\"decision\" value=\"deny\">Refuse</button>"
                + "</form></body></html>");
    }

    private void consent(HttpExchange exchange, Map<String, String> query) throws IOException {
        Grant grant = pending.remove(query.getOrDefault("request", ""));
        if (grant == null) {
            send(exchange, 400, "text/html", "<html><body>unknown sign-in request</body></html>");
            return;
        }
        String location;
        if ("allow".equals(query.get("decision"))) {
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, grant);
            location = grant.redirectUri + "?code=" + code + "&scope=" + URLEncoder.encode(grant.scope, "UTF-8");
        } else {
            location = grant.redirectUri + "?error_description=" + URLEncoder.encode("Access not permitted.", "UTF-8")
                    + "&error=access_denied";
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"authorization_code".equals(form.get("grant_type"))) {
            send(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        Grant grant = codes.get(form.getOrDefault("code", ""));
        if (grant == null || !grant.clientId.equals(form.get("client_id"))
                || !grant.redirectUri.equals(form.get("redirect_uri")) || form.getOrDefault("client_secret", "").isEmpty()
                || !codes.remove(form.get("code"), grant)) {
            send(exchange, 400, "application/json",
                    "{\"error\":\"invalid_grant\",\"error_description\":\"The code is not valid for this client.\"}");
            return;
        }
        String access = "Atza|" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.add(access);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("refresh_token", "Atzr|" + UUID.randomUUID().toString().replace("-", ""));
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", 3600);
        send(exchange, 200, "application/json", json.toString());
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
