package com.galsaza.action.upgrade;

/**
 * Firmware version text as shown to the user.
 */
public class VersionNormalizer {

    /**
     * Trims the text, drops a leading "v" and the leading zeros of each numeric dot-separated
     * part, e.g. " v04.02.008020 " gives "4.2.8020"; other parts stay as they are, so
     * "zentalia.4.02" gives "zentalia.4.2". Null gives "".
     */
    public static String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        String text = version.trim();
        if (text.length() > 1 && (text.charAt(0) == 'v' || text.charAt(0) == 'V')
                && Character.isDigit(text.charAt(1))) {
            text = text.substring(1);
        }
        String[] parts = text.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.matches("\\d+")) {
                part = part.replaceFirst("^0+(?=\\d)", "");
            }
            if (i > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
