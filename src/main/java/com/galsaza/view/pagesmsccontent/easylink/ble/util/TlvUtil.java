/*
 * Finds the first type-255 entry in a length-type-value byte array and returns its value bytes. It
 * returns an empty array for null input, when no such entry exists, or when the walk hits a zero
 * length, a zero type or a truncated entry.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.util;

import java.util.Arrays;

public class TlvUtil {

    public static byte[] extractTlvValue(byte[] payload) {
        if (payload == null) {
            return new byte[0];
        }
        // Entries are [length][type][value...]; length covers the type byte and the value.
        int pos = 0;
        while (pos < payload.length) {
            int typeIndex = pos + 1;
            int length = ByteUtil.toUnsigned(payload[pos]);
            if (length == 0 || typeIndex >= payload.length) {
                break;
            }
            int type = ByteUtil.toUnsigned(payload[typeIndex]);
            if (type == 0) {
                break;
            }
            // For example, [4, 0xFF, a, b, c] ends the entry at 4 + 1 = 5, and the value is bytes
            // 2 to 4.
            pos = length + typeIndex;
            if (pos > payload.length) {
                break;
            }
            byte[] node = Arrays.copyOfRange(payload, typeIndex + 1, pos);
            if (type == 255) {
                return node;
            }
        }
        // Returning an empty array rather than null lets callers test the length directly, as
        // `BleConfigFrame` does.
        return new byte[0];
    }
}
