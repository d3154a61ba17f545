// A stand-in for a networked speaker, for tests and runs on this machine: JSON and text helpers.
package standin.speaker;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the flat JSON objects and arrays the speaker answers with, and the hex and XML escapes.
 */
final class Json {

    /** Text put into a JSON object as it is (a nested object, array or number). */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    private Json() {
    }

    static Raw raw(String text) {
        return new Raw(text);
    }

    /** Pairs of name and value: a String is quoted, a Raw, Number or Boolean is written as is. */
    static String obj(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote(String.valueOf(pairs[i]))).append(':');
            Object v = pairs[i + 1];
            if (v instanceof Raw) {
                sb.append(((Raw) v).text);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                sb.append(quote(v == null ? "" : v.toString()));
            }
        }
        return sb.append('}').toString();
    }

    static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Hex text back to a string; text that is not hex is returned unchanged. */
    static String unhex(String s) {
        if (s.isEmpty() || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]+")) {
            return s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
