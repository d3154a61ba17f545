// A stand-in for the newsletter customer service (access token, customer look-up, account create and update) on loopback.
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The customer service as the app's newsletter sign-up calls it (com.salesforce.SalesforceWebAPI):
 * <ul>
 * <li>POST /services/oauth2/token?grant_type=password&amp;... gives out a bearer token;</li>
 * <li>GET /services/data/v44.0/sobjects/Contact/customerID__c/&lt;id&gt; answers the customer
 * with that id, or 404;</li>
 * <li>POST /services/data/v44.0/sobjects/Account/ creates an account from the JSON sent
 * (its customerID__c names the customer);</li>
 * <li>PATCH /services/data/v44.0/sobjects/Account/&lt;accountId&gt; sets the fields sent.</li>
 * </ul>
 * The data calls need a token given out before. Start it by hand with
 * {@code java standin.cloud.NewsletterServer [host] [port]} (default 127.0.0.1:8024, the app's
 * newsletter.url).
 */
public class NewsletterServer {
    private static final String DATA = "/services/data/v44.0/sobjects/";

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Accounts by account id, each the fields last sent for it. */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();

    public NewsletterServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8024;
        NewsletterServer server = new NewsletterServer(host, port);
        server.start();
        System.out.println("Newsletter stand-in on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:8024", what the app's newsletter.url names. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /** The account of a customer id, or null. */
    public JsonObject account(String customerId) {
        for (JsonObject account : accounts.values()) {
            if (customerId.equals(text(account, "customerID__c"))) {
                return account;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (method.equals("POST") && path.equals("/services/oauth2/token")) {
                giveToken(exchange);
            } else if (!authorized(exchange)) {
                send(exchange, 401, "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
            } else if (method.equals("GET") && path.startsWith(DATA + "Contact/customerID__c/")) {
                findCustomer(exchange, path.substring((DATA + "Contact/customerID__c/").length()));
            } else if (method.equals("POST") && (path.equals(DATA + "Account/") || path.equals(DATA + "Account"))) {
                createAccount(exchange, body);
            } else if (method.equals("PATCH") && path.startsWith(DATA + "Account/")) {
                updateAccount(exchange, path.substring((DATA + "Account/").length()), body);
            } else {
                send(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "[{\"errorCode\":\"JSON_PARSER_ERROR\",\"message\":\"" + e.getMessage() + "\"}]");
        } finally {
            exchange.close();
        }
    }

    private void giveToken(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.contains("grant_type=password")) {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"grant type not supported\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("instance_url", baseUrl());
        json.addProperty("id", baseUrl() + "/id/" + param(query, "username"));
        json.addProperty("token_type", "Bearer");
        json.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
        json.addProperty("signature", Integer.toHexString(token.hashCode()));
        send(exchange, 200, json.toString());
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                && tokens.contains(authorization.substring("Bearer ".length()));
    }

    private void findCustomer(HttpExchange exchange, String customerId) throws IOException {
        JsonObject account = account(customerId);
        if (account == null) {
            send(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
            return;
        }
        JsonObject contact = account.deepCopy();
        contact.addProperty("AccountId", text(account, "Id"));
        contact.addProperty("Id", "003" + text(account, "Id").substring(3));
        send(exchange, 200, contact.toString());
    }

    private void createAccount(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject fields = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String customerId = text(fields, "customerID__c");
        if (customerId.isEmpty() || account(customerId) != null) {
            send(exchange, 400, "{\"id\":\"\",\"success\":false,\"errors\":[\"DUPLICATE_VALUE or missing customerID__c\"]}");
            return;
        }
        String id = "001" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        fields.addProperty("Id", id);
        accounts.put(id, fields);
        send(exchange, 201, "{\"id\":\"" + id + "\",\"success\":true,\"errors\":[]}");
    }

    private void updateAccount(HttpExchange exchange, String id, byte[] body) throws IOException {
        JsonObject account = accounts.get(id);
        if (account == null) {
            send(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
            return;
        }
        JsonObject fields = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!field.getKey().equals("Id")) {
                account.add(field.getKey(), field.getValue());
            }
        }
        exchange.sendResponseHeaders(204, -1);
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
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
