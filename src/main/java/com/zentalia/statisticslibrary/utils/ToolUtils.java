package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zentalia.statisticslibrary.bean.DeviceBackData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The statistics library's settings (kept in the "STATISTICS_CONFIG" preferences), file copy and
 * zip, and the hashes of the request signature.
 */
public class ToolUtils {
    private static final String CONFIG = "STATISTICS_CONFIG";
    private static final String AWS_MSG_KEY = "AWS_MSG";
    private static final String LEVEL_KEY = "NEED_LOAD_LEVEL";
    private static final String BLE_VERSION_KEY = "BLE_VERSION";
    private static final String DIRECT_VERSION_KEY = "DIRECT_VERSION";
    private static final String OPTION_DEVICE_KEY = "NOW_OPTION_DEVICE";

    public static String ReadConfigStringData(Context context, String key, String defValue) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void WriteConfigData(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * length random hex digits, lower case.
     */
    public static String randomHexString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    /**
     * Saves the event service's settings and credentials from the install registration.
     */
    public static void SaveAwsMsg(Context context, DeviceBackData.ApiBean.DataBean data) {
        WriteConfigData(context, AWS_MSG_KEY, new Gson().toJson(data));
    }

    /**
     * The saved event service settings, or null before the first registration.
     */
    public static DeviceBackData.ApiBean.DataBean ReadAwsMsg(Context context) {
        String json = ReadConfigStringData(context, AWS_MSG_KEY, "");
        if (json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, DeviceBackData.ApiBean.DataBean.class);
    }

    /**
     * True when no settings are saved or their credentials have run out.
     */
    public static boolean isExpire(Context context) {
        DeviceBackData.ApiBean.DataBean data = ReadAwsMsg(context);
        return data == null || System.currentTimeMillis() >= data.getExpireTime();
    }

    public static void setNeedLoadLevel(Context context, List<String> levels) {
        ListDataSave.setDataList(context, LEVEL_KEY, levels);
    }

    /**
     * The levels to report; empty before the service has sent any.
     */
    public static List<String> getNeedLoadLevel(Context context) {
        return ListDataSave.getDataList(context, LEVEL_KEY);
    }

    /**
     * The local time, e.g. "2024-05-01 13:45:10".
     */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public static void setBLEVersion(Context context, String version) {
        WriteConfigData(context, BLE_VERSION_KEY, version);
    }

    public static String getBLEVersion(Context context) {
        return ReadConfigStringData(context, BLE_VERSION_KEY, "");
    }

    public static void setDirectVersion(Context context, String version) {
        WriteConfigData(context, DIRECT_VERSION_KEY, version);
    }

    public static String getDirectVersion(Context context) {
        return ReadConfigStringData(context, DIRECT_VERSION_KEY, "");
    }

    public static void setNowOptionDevice(Context context, String deviceUid) {
        WriteConfigData(context, OPTION_DEVICE_KEY, deviceUid);
    }

    public static String getNowOptionDevice(Context context) {
        return ReadConfigStringData(context, OPTION_DEVICE_KEY, "");
    }

    /**
     * Copies a file into the folder destDir, or a folder's contents into it, creating destDir.
     * False when the source is missing or a copy fails.
     */
    public static boolean copy(String src, String destDir) {
        File source = new File(src);
        if (!source.exists()) {
            return false;
        }
        try {
            File dest = new File(destDir);
            if (source.isDirectory()) {
                copyTree(source, dest);
            } else {
                dest.mkdirs();
                copyFile(source, new File(dest, source.getName()));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyTree(File srcDir, File destDir) throws IOException {
        destDir.mkdirs();
        File[] files = srcDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                copyTree(file, new File(destDir, file.getName()));
            } else {
                copyFile(file, new File(destDir, file.getName()));
            }
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Zips the files under srcDir, by their paths below it, into zipPath. False when there is no
     * file to zip.
     */
    public static boolean makeZIP(String srcDir, String zipPath) throws IOException {
        File root = new File(srcDir);
        List<File> files = new ArrayList<>();
        listFiles(root, files);
        if (files.isEmpty()) {
            return false;
        }
        File zip = new File(zipPath);
        zip.getParentFile().mkdirs();
        String rootPath = root.getAbsolutePath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                String name = file.getAbsolutePath().substring(rootPath.length() + 1).replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        return true;
    }

    private static void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * The SHA-256 of the UTF-8 text, as lower-case hex.
     */
    public static String getSHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
