/*
 * Decrypts Base64 text with AES in CBC mode, without padding, and returns the plaintext decoded as
 * UTF-8. The key's own bytes serve as the AES key, and the IV is a block-sized array of zero
 * bytes. Any failure yields null.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    private static AesDecryptor instance;

    private AesDecryptor() {
    }

    public static String decryptAes(String encryptedBase64, String key) {
        try {
            // With `NoPadding`, the decoded length must be a multiple of the 16-byte block; any
            // other length makes `doFinal` throw.
            byte[] encryptedData = Base64.decode(encryptedBase64.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // `getBytes` uses the platform charset, and the resulting key length must be 16, 24 or
            // 32 bytes, or `init` throws.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Decode, key and cipher errors all return null, so callers must check for null.
            return null;
        }
    }

    public static AesDecryptor getInstance() {
        if (instance == null) {
            instance = new AesDecryptor();
        }
        return instance;
    }
}
