package com.galsaza.action.log;

import com.syvetix.DebugLogger;

import config.AppLogTagUtil;

/**
 * The app's log calls, written through {@link DebugLogger} like
 * {@link com.galsaza.action.log.debug.DebugLog}, which also starts and stops the log file.
 */
public class AppLogger {

    public static void logTagged(String tag, String msg) {
        DebugLogger.log(tag, msg);
    }

    public static void e(String tag, String msg) {
        DebugLogger.logError(tag, msg);
    }

    public static void logError(String tag, String msg) {
        DebugLogger.logError(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        DebugLogger.logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        DebugLogger.logWarning(tag, msg);
    }

    /** The calls of the debug log, under AppLogger. */
    public static class DebugLog {

        public static void logTagged(String tag, String msg) {
            DebugLogger.log(tag, msg);
        }

        public static void logUi(String msg) {
            DebugLogger.log(AppLogTagUtil.LogTag, msg);
        }

        public static void logInfo(String tag, String msg) {
            DebugLogger.logInfo(tag, msg);
        }

        public static void logWarning(String tag, String msg) {
            DebugLogger.logWarning(tag, msg);
        }

        public static void logError(String tag, String msg) {
            DebugLogger.logError(tag, msg);
        }
    }
}
