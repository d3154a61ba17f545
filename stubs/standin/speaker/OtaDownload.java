// A stand-in for a networked speaker, for tests and runs on this machine: its firmware download.
package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the speaker's firmware from its update server as the server lays it out
 * (products.xml, the product's product.xml, md5.txt and the image) and checks the image's MD5.
 */
final class OtaDownload {
    private OtaDownload() {
    }

    /** The release of the image for the uuid prefix and project, fetched and checked; null when it can't be. */
    static String fetch(String server, String uuidPrefix, String project) {
        try {
            String productUrl = null;
            Matcher product = Pattern.compile("<product>(.*?)</product>", Pattern.DOTALL).matcher(text(server + "/products.xml"));
            while (product.find() && productUrl == null) {
                if (uuidPrefix.equalsIgnoreCase(tag(product.group(1), "UUID")) && project.equals(tag(product.group(1), "productid"))) {
                    productUrl = tag(product.group(1), "major-url");
                }
            }
            if (productUrl == null) {
                return null;
            }
            String info = text(productUrl);
            String imageUrl = tag(info, "image-url");
            String md5s = text(tag(info, "md5-url"));
            String name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes(imageUrl))) {
                md5.append(String.format("%02x", b & 0xff));
            }
            return md5s.contains(md5 + "  " + name) ? tag(info, "major-version") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String text(String url) throws IOException {
        return new String(bytes(url), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
