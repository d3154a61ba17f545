package com.galsaza.utils.FirmwareUpdateWithApp.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file of a firmware into its device folder, under the last part of its URL.
 * The download runs on the caller's thread.
 */
public class FirmwareTask {
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final File folder;
    private long fileSize = -1;

    /**
     * The file at url, for folder. threadCount is the number of parts asked for; the file is
     * fetched in one part.
     */
    public FirmwareTask(Context context, String url, File folder, int threadCount) {
        this.url = url;
        this.folder = folder;
    }

    /** The file's length as the server gives it, or -1 when unknown. */
    public long getFileSize() {
        if (fileSize < 0) {
            try {
                HttpURLConnection conn = open();
                conn.setRequestMethod("HEAD");
                fileSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLengthLong() : -1;
                conn.disconnect();
            } catch (IOException e) {
                fileSize = -1;
            }
        }
        return fileSize;
    }

    /**
     * Writes the file into the folder and then calls listener.onComplete(key, UUIDFolder).
     * Throws on a failed request or a short body; the listener then hears nothing.
     */
    public void download(String key, String UUIDFolder, DownloadListener listener) throws IOException {
        HttpURLConnection conn = open();
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long expected = conn.getContentLengthLong();
            File target = new File(folder, url.substring(url.lastIndexOf('/') + 1));
            int written = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    written += len;
                    if (listener != null) {
                        listener.onProgress(written);
                    }
                }
            }
            if (expected >= 0 && written != expected) {
                throw new IOException("got " + written + " of " + expected + " bytes of " + url);
            }
            fileSize = written;
        } finally {
            conn.disconnect();
        }
        if (listener != null) {
            listener.onComplete(key, UUIDFolder);
        }
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
