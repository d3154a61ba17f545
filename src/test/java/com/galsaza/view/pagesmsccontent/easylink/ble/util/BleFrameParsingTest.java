package com.galsaza.view.pagesmsccontent.easylink.ble.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** TLV entries of a BLE setup frame and the AES of the speaker's encrypted replies. */
@RunWith(RobolectricTestRunner.class)
public class BleFrameParsingTest {

    @Test
    public void tlvFindsTheType255EntryAfterOthers() {
        byte[] frame = {2, 1, 9, 3, (byte) 0xFF, 'h', 'i', 0};
        assertArrayEquals(new byte[]{'h', 'i'}, TlvUtil.extractTlvValue(frame));
        assertEquals("hi", BleTlvParser.parseTlvString(frame));
    }

    @Test
    public void tlvStopsOnZeroLengthZeroTypeOrOverrun() {
        assertEquals(0, TlvUtil.extractTlvValue(null).length);
        assertEquals(0, TlvUtil.extractTlvValue(new byte[]{0, (byte) 0xFF, 'a'}).length);
        assertEquals("", BleTlvParser.parseTlvString(new byte[]{2, 0, 'a'}));
        assertEquals("", BleTlvParser.parseTlvString(new byte[]{9, (byte) 0xFF, 'a'}));
    }

    @Test
    public void aesDecryptsWhatCbcWithZeroIvEncrypted() throws Exception {
        String key = "0123456789abcdef";
        String plain = "sixteen byte msg";
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        String encrypted = Base64.encodeToString(cipher.doFinal(plain.getBytes()), Base64.DEFAULT);
        assertEquals(plain, AesDecryptor.decryptAes(encrypted, key));
        assertNull(AesDecryptor.decryptAes(encrypted, "short key"));
    }
}
