package com.syvetix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the app's log: every line goes to logcat while {@link DebugInfoItem#isbDebug()} is set;
 * lines whose tag is in the item's tags also go to a file under its App log folder while
 * writing of user-filtered logs is on and logging is started.
 */
public class DebugLogger {
    private static final String LOG_FILE = "app.log";
    private static DebugInfoItem debugInfo;
    private static boolean started;

    /** Takes the settings; the file is written only after {@link #start(Context)}. */
    public static synchronized void init(Context context, DebugInfoItem info) {
        debugInfo = info;
    }

    public static synchronized void start(Context context) {
        started = true;
    }

    public static synchronized void stop(Context context) {
        started = false;
    }

    /** Deletes the log files written so far. */
    public static synchronized void clearLog() {
        File dir = logDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logTrace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg);
    }

    /** The file lines are written to, or null when there is no log folder. */
    public static File logFile() {
        File dir = logDir();
        return dir == null ? null : new File(dir, LOG_FILE);
    }

    private static File logDir() {
        DebugInfoItem info = debugInfo;
        if (info == null || TextUtils.isEmpty(info.getAppLogDirPath())) {
            return null;
        }
        return new File(info.getAppLogDirPath());
    }

    private static void write(int priority, String tag, String msg) {
        DebugInfoItem info = debugInfo;
        if (info != null && !info.isbDebug()) {
            return;
        }
        Log.println(priority, tag == null ? "" : tag, msg == null ? "null" : msg);
        if (info == null || !started || !info.isbWriteUserFilterLog()) {
            return;
        }
        List<String> tags = info.getmTags();
        if (tags == null || !tags.contains(tag)) {
            return;
        }
        appendLine(tag, msg);
    }

    private static synchronized void appendLine(String tag, String msg) {
        File file = logFile();
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer out = new FileWriter(file, true)) {
            out.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("DebugLogger", "cannot write " + file + ": " + e);
        }
    }
}
