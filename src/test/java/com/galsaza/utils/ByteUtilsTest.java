package com.galsaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Hex and little-endian helpers that the speaker's SSIDs, BSSIDs and socket frames go through. */
public class ByteUtilsTest {

    @Test
    public void hexEncodingAndSsidDecoding() {
        assertEquals("0aff", ByteUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertNull(ByteUtils.bytesToHex(null));
        // an SSID sent hex-encoded comes back as text; plain text stays as it is
        assertEquals("Home Wi-Fi", ByteUtils.hexToText("486f6d652057692d4669"));
        assertEquals("My Net", ByteUtils.hexToText("My Net"));
    }

    @Test
    public void littleEndianRoundTripOnBothHelpers() {
        byte[] buf = new byte[8];
        ByteUtils.writeIntLittleEndian(buf, 2, 0x20189618);
        assertEquals(0x18, buf[2]);
        assertEquals(0x20189618, ByteUtils.readIntLittleEndian(buf, 2));
        com.app.util.ByteUtils.writeIntLE(buf, 4, -2);
        assertEquals(-2, com.app.util.ByteUtils.readIntLE(buf, 4));
    }

    @Test
    public void bssidParsingKeepsLow31BitsAndFallsBack() {
        assertEquals(0x1234L, ByteUtils.parseHexLong("0x1234"));
        assertEquals(0x1234L, ByteUtils.parseHexLong("\"1234\""));
        assertEquals(0x7FFFFFFFL, ByteUtils.parseHexLong("1FFFFFFFF"));
        assertEquals(0x7ffffffeL, ByteUtils.parseHexLong("zz"));
    }
}
