/*
 * Encrypts a string with AES in CBC mode without cipher padding. The bytes are zero-filled up to a
 * multiple of 16, encrypted with sKey under a fixed IV, passed through ByteTransform.transform and
 * returned as Base64.
 */
package com.velraria.setup.util;

import android.util.Base64;

import com.galsaza.view.pagesmsccontent.easylink.ble.util.ByteTransform;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    public static String encrypt(String sSrc, String pin, String sKey, String ivStr) {
        try {
            byte[] rawData = sSrc.getBytes();
            // zero padding; an already aligned input still gets one extra block
            int newLength = 16 - rawData.length % 16 + rawData.length;
            byte[] paddedData = new byte[newLength];
            System.arraycopy(rawData, 0, paddedData, 0, rawData.length);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The key is sKey's bytes in the platform charset; AES needs 16, 24 or 32 of them, or
            // init throws InvalidKeyException.
            byte[] raw = sKey.getBytes();
            SecretKeySpec sKeySpec = new SecretKeySpec(raw, "AES");

            byte ivByte[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            IvParameterSpec iv = new IvParameterSpec(ivByte);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, iv);
            byte[] encrypted = cipher.doFinal(paddedData);
            ByteTransform.transform(encrypted);

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that the method
            // ends here.
            throw sneakyThrow(e);
        }
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
