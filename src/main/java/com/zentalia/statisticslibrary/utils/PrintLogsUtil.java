package com.zentalia.statisticslibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to a log file in a folder given by {@link #init(Context, String)}.
 */
public class PrintLogsUtil {
    private static final String LOG_FILE = "statistics.log";
    private static String logDir;

    public static synchronized void init(Context context, String dir) {
        logDir = dir;
    }

    /**
     * Writes "time tag: msg" to the file; nothing is written before init.
     */
    public static synchronized void i(String tag, String msg) {
        if (logDir == null) {
            return;
        }
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        try (Writer writer = new FileWriter(new File(dir, LOG_FILE), true)) {
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
