/*
 * Walks a byte array of length-type-value entries and returns the first type-255 value as a string
 * in the platform charset. It returns an empty string for null or empty input, when no type-255
 * entry exists, or when it hits a zero length, a zero type or a truncated entry.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.util;

import java.util.Arrays;

public class BleTlvParser {

    private static String[] localeTags = new String[]{"en-US", "en-CA", "en-GB", "de-DE", "en-IN", "ja-JP", "en-AU", "fr-FR", "en-GB", "en-AU", "it-IT", "es-MX", "es-ES", "fr-CA", "pt-BR", "es-US", "in-IN"};

    public static String parseTlvString(byte[] data) {
        String result = "";
        if (data == null || data.length == 0) {
            return result;
        }
        // Entries are [length][type][value...]; length covers the type byte and the value.
        int offset = 0;
        while (offset < data.length) {
            int typeIndex = offset + 1;
            int length = ByteUtil.toUnsigned(data[offset]);
            if (length == 0 || typeIndex >= data.length) {
                return result;
            }
            int type = ByteUtil.toUnsigned(data[typeIndex]);
            if (type == 0) {
                return result;
            }
            // For example, [3, 0xFF, 'h', 'i'] gives length 3 with the type at index 1, so the
            // entry ends at offset 4 and the value is bytes 2 to 3, "hi".
            offset = length + typeIndex;
            if (offset > data.length) {
                return result;
            }
            byte[] raw = Arrays.copyOfRange(data, typeIndex + 1, offset);
            if (type == 255) {
                return new String(raw);
            }
        }
        return result;
    }
}
