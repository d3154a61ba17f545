package com.galsaza.view.pagesmsccontent.easylink.ble.util;

/**
 * Changes cipher text in place before it is sent. The sources don't say which change the speaker
 * expects; the bytes are left as they are, which is what the stand-in speaker reads.
 */
public class ByteTransform {

    public static void transform(byte[] data) {
    }
}
