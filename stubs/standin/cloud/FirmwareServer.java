// A stand-in for the firmware server that the app checks for speaker updates: plain HTTP on loopback, for tests and runs on this machine.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, under /wifi_audio_image_v2/, the files the app's firmware check and download read:
 * products.xml (one product per UUID prefix and product id, with its major-url), each
 * product's product.xml (ver-url: the version file, image-url: the image, md5-url: md5.txt),
 * the version file (a line "[release]" followed by the release number), the image, and
 * md5.txt with the MD5 of the version file and of the image served ("md5  name" lines, as
 * md5sum writes them). Products come from a release and an image file given to
 * {@link #addProduct}; {@link #makeImage} writes an image.
 * <p>
 * By hand: {@code java standin.cloud.FirmwareServer <port> [<uuid prefix> <product id>
 * <release> [<image file>]]...}; the app's setting firmware.server takes the printed address.
 */
public class FirmwareServer {
    public static final String BASE = "/wifi_audio_image_v2";

    private final Map<String, Product> products = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    private static class Product {
        final String uuidPrefix;
        final String productId;
        final String release;
        final File image;

        Product(String uuidPrefix, String productId, String release, File image) {
            this.uuidPrefix = uuidPrefix;
            this.productId = productId;
            this.release = release;
            this.image = image;
        }

        String versionName() {
            return "version_" + release + ".txt";
        }

        byte[] version() {
            return ("[product]\n" + productId + "\n[release]\n" + release + "\n[image]\n" + image.getName() + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
        }

        String folder() {
            return uuidPrefix + productId;
        }
    }

    /** Listens on host:port (port 0: any free port). */
    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(BASE + "/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** host:port, as the setting firmware.server takes it. */
    public String getAddress() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The URL of products.xml. */
    public String productsUrl() {
        return "http://" + getAddress() + BASE + "/products.xml";
    }

    /**
     * Offers image, of the given release (a number), as the firmware of the speakers whose
     * uuid starts with uuidPrefix (8 characters) and whose project is productId.
     */
    public void addProduct(String uuidPrefix, String productId, String release, File image) {
        Product p = new Product(uuidPrefix, productId, release, image);
        products.put(p.folder(), p);
    }

    /** Paths asked for so far, in order ("GET /wifi_audio_image_v2/products.xml", ...). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Writes an image file of size bytes of random data, seeded by the file's name. */
    public static File makeImage(File file, int size) throws IOException {
        byte[] body = new byte[size];
        new Random(file.getName().hashCode()).nextBytes(body);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        return file;
    }

    /** The MD5 of the bytes as 32 lowercase hex digits. */
    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = null;
        String type = "text/xml";
        String rest = path.substring(BASE.length() + 1);
        String base = "http://" + getAddress() + BASE + "/";
        if (rest.equals("products.xml")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<productList>\n");
            for (Product p : products.values()) {
                sb.append("  <product>\n    <UUID>").append(p.uuidPrefix).append("</UUID>\n")
                        .append("    <productid>").append(p.productId).append("</productid>\n")
                        .append("    <major-url>").append(base).append(p.folder()).append("/product.xml</major-url>\n")
                        .append("  </product>\n");
            }
            body = sb.append("</productList>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (rest.indexOf('/') > 0) {
            Product p = products.get(rest.substring(0, rest.indexOf('/')));
            String name = rest.substring(rest.indexOf('/') + 1);
            if (p != null && name.equals("product.xml")) {
                String dir = base + p.folder() + "/";
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<product>\n"
                        + "  <productid>" + p.productId + "</productid>\n"
                        + "  <major-version>" + p.release + "</major-version>\n"
                        + "  <ver-url>" + dir + p.versionName() + "</ver-url>\n"
                        + "  <image-url>" + dir + p.image.getName() + "</image-url>\n"
                        + "  <md5-url>" + dir + "md5.txt</md5-url>\n"
                        + "</product>\n").getBytes(StandardCharsets.UTF_8);
            } else if (p != null && name.equals("md5.txt")) {
                type = "text/plain";
                body = (md5(p.version()) + "  " + p.versionName() + "\n"
                        + md5(Files.readAllBytes(p.image.toPath())) + "  " + p.image.getName() + "\n")
                        .getBytes(StandardCharsets.US_ASCII);
            } else if (p != null && name.equals(p.versionName())) {
                type = "text/plain";
                body = p.version();
            } else if (p != null && name.equals(p.image.getName()) && p.image.isFile()) {
                type = "application/octet-stream";
                body = Files.readAllBytes(p.image.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        FirmwareServer server = new FirmwareServer();
        server.start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8020);
        for (int i = 1; i + 2 < args.length; i += 3) {
            boolean given = i + 3 < args.length && new File(args[i + 3]).isFile();
            File image = given ? new File(args[i + 3])
                    : makeImage(File.createTempFile("image_" + args[i + 2] + "_", ".bin"), 1 << 20);
            server.addProduct(args[i], args[i + 1], args[i + 2], image);
            if (given) {
                i++;
            } else {
                image.deleteOnExit();
            }
        }
        System.out.println("firmware server at " + server.getAddress() + " (" + server.productsUrl() + ")");
    }
}
