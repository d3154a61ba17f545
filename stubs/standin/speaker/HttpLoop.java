// A stand-in for a networked speaker, for tests and runs on this machine: a small HTTP/1.1 server.
package standin.speaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one request per connection on one address and port, any method (GENA's SUBSCRIBE too).
 */
final class HttpLoop {

    /** Answers one request (null: closes the connection without an answer). */
    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** A parsed request: header names are lower case. */
    static final class Req {
        String method;
        String target;
        String path;
        String query;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        InetAddress remote;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply: code, content type, body and extra headers. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        /** Only the first half of the body is sent, then the connection closes. */
        boolean cut;

        Reply(int code, String type, String body) {
            this(code, type, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(String body) {
            return new Reply(200, "text/html", body);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final ServerSocket server;
    private final Handler handler;
    private final ExecutorService pool;
    private volatile boolean running = true;

    HttpLoop(String ip, int port, Handler handler) throws IOException {
        this.handler = handler;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(ip), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + ip + ":" + port);
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            Req req = read(in);
            if (req == null) {
                return;
            }
            req.remote = socket.getInetAddress();
            Reply reply;
            try {
                reply = handler.handle(req);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", "error: " + e);
            }
            if (reply == null) {
                return;
            }
            write(socket.getOutputStream(), reply, "HEAD".equals(req.method));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    static Req read(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Req req = new Req();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        req.target = parts[1];
        int q = req.target.indexOf('?');
        req.path = q < 0 ? req.target : req.target.substring(0, q);
        req.query = q < 0 ? "" : req.target.substring(q + 1);
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) {
                req.headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
        }
        String length = req.header("Content-Length");
        if (length != null) {
            req.body = in.readNBytes(Integer.parseInt(length.trim()));
        } else if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;
            while ((line = readLine(in)) != null && (size = Integer.parseInt(line.split(";")[0].trim(), 16)) > 0) {
                out.write(in.readNBytes(size));
                readLine(in);
            }
            req.body = out.toByteArray();
        }
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static void write(OutputStream out, Reply reply, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(reply.code).append(' ').append(reason(reply.code)).append("\r\n");
        if (reply.type != null) {
            sb.append("Content-Type: ").append(reply.type).append("\r\n");
        }
        sb.append("Content-Length: ").append(reply.body.length).append("\r\n");
        sb.append("Connection: close\r\n");
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(reply.body, 0, reply.cut ? reply.body.length / 2 : reply.body.length);
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 412: return "Precondition Failed";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    void close() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }
}
