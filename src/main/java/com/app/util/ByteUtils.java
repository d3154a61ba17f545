/*
 * Converts between ints and four little-endian bytes of an array, and widens an int's 32 bits to
 * an unsigned long.
 */
package com.app.util;

public class ByteUtils {
    public static int readIntLE(byte[] buf, int pos) {
        return buf[pos] & 255 | (buf[pos + 1] << 8) & 65280 | (buf[pos + 2] << 16) & 16711680 | (buf[pos + 3] << 24) & -16777216;
    }

    /**
     * 0x01020304 written at pos 0 gives bytes 04 03 02 01, and readIntLE reverses this.
     */
    public static void writeIntLE(byte[] buf, int pos, int value) {
        buf[pos] = (byte)(value & 255);
        buf[pos + 1] = (byte)((value & 65280) >> 8);
        buf[pos + 2] = (byte)((value & 16711680) >> 16);
        buf[pos + 3] = (byte)((value & -16777216) >> 24);
    }

    /**
     * -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int i) {
        return i & 0xFFFFFFFFL;
    }
}
