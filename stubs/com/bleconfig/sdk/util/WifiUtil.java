// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SSID and password coding of the setup protocol. The speaker lists SSIDs in hex (as its HTTP
 * API does); protocol versions above 1.0.2 take the password encrypted: AES/CBC with a zero IV
 * and the key below, zero-padded to whole blocks, in Base64.
 */
public class WifiUtil {

    /** The key the stand-in speaker shares with this stand-in SDK. */
    public static final String PASSWORD_KEY = "setup-key-16byte";

    private WifiUtil() {
    }

    /** The UTF-8 bytes of text in upper-case hex; "" for null. */
    public static String toHex(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** A hex SSID as text; an SSID that is not even-length hex is returned as it is. */
    public static String decodeSsid(String ssid) {
        if (ssid == null || ssid.length() % 2 != 0 || !ssid.matches("[0-9A-Fa-f]*")) {
            return ssid;
        }
        byte[] bytes = new byte[ssid.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(ssid.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The password encrypted for the speaker; null if the cipher fails. */
    public static String encryptPassword(String password) {
        try {
            byte[] plain = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
            byte[] padded = Arrays.copyOf(plain, Math.max(16, (plain.length + 15) / 16 * 16));
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(padded), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.log("WifiUtil", "encryptPassword: " + e);
            return null;
        }
    }

    /** The reverse of {@link #encryptPassword}, trailing zero bytes dropped; null on failure. */
    public static String decryptPassword(String encrypted) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.log("WifiUtil", "decryptPassword: " + e);
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(PASSWORD_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
