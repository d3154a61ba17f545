package com.zentalia.statisticslibrary.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts log files in place before they are zipped: AES/CBC/PKCS5Padding under the SHA-256 of
 * the key, each file written as a random 16-byte IV followed by the cipher text.
 */
public class StatisticsAESHelper {
    /**
     * The library's log key is hidden and not in this tree; with no key, files are left as
     * they are.
     */
    private static final String LOG_KEY = "";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final String key;

    public StatisticsAESHelper() {
        this(LOG_KEY);
    }

    public StatisticsAESHelper(String key) {
        this.key = key;
    }

    /**
     * Encrypts the file at path, or every file below the folder at path.
     */
    public void encrypt(String path) throws Exception {
        if (key.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    encrypt(child.getAbsolutePath());
                }
            }
        } else if (file.isFile()) {
            writeBytes(file, encrypt(readBytes(file)));
        }
    }

    public byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(encrypted, 0, 16));
        return cipher.doFinal(encrypted, 16, encrypted.length - 16);
    }

    private SecretKeySpec secretKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
