/*
 * Keeps at most one pending feedback entry (its subject, email and description) in a private
 * SharedPreferences file, with a boolean flag marking whether an entry exists. LogInfoStore is an
 * eagerly created singleton that forwards each call to the static LogPrefs helper, which reopens
 * the preferences on every call and writes with commit.
 */
package com.galsaza.action.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * 反馈数据管理
 */
public class LogInfoStore {
    private static final LogInfoStore instance = new LogInfoStore();

    private LogInfoStore() {
    }

    public static LogInfoStore getInstance() {
        return instance;
    }

    public synchronized boolean hasPendingLog() {
        return LogPrefs.exists();
    }


    public void clearPendingLog() {
        LogPrefs.clear();
    }

    /**
     * Does not check the flag; with nothing saved, the returned item holds empty strings.
     */
    public LogInfoItem loadPendingLog() {
        return LogPrefs.load();
    }


    public synchronized void savePendingLog(LogInfoItem logInfoItem) {
        LogPrefs.save(logInfoItem);
    }

    public static class LogPrefs {
        private static SharedPreferences prefs;

        /**
         * Marks that no entry exists and blanks the strings instead of removing their keys.
         */
        public static void clear() {
            prefs = WAApplication.instance.getSharedPreferences("heap name", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("exist_heep", false);
            editor.putString("subject", "");
            editor.putString("email", "");
            editor.putString("desc", "");
            editor.commit();
        }

        public static LogInfoItem load() {

            prefs = WAApplication.instance.getSharedPreferences("heap name", Context.MODE_PRIVATE);
            LogInfoItem logInfoItem = new LogInfoItem();
            logInfoItem.subject = prefs.getString("subject", "");
            logInfoItem.email = prefs.getString("email", "");
            logInfoItem.desc = prefs.getString("desc", "");
            return logInfoItem;
        }

        public static boolean exists() {
            prefs = WAApplication.instance.getSharedPreferences("heap name", Context.MODE_PRIVATE);
            return prefs.getBoolean("exist_heep", false);
        }


        /**
         * Clears every key first, so after a save the file holds only the flag and the three
         * strings.
         */
        public static void save(LogInfoItem logInfoItem) {
            prefs = WAApplication.instance.getSharedPreferences("heap name", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putBoolean("exist_heep", true);
            editor.putString("subject", logInfoItem.subject);
            editor.putString("email", logInfoItem.email);
            editor.putString("desc", logInfoItem.desc);
            editor.commit();
        }
    }
}
