/*
 * Widens a signed byte to its unsigned value from 0 to 255, so -1 becomes 255.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.util;

public class ByteUtil {

    public static int toUnsigned(byte value) {
        return value & 0xff;
    }
}
