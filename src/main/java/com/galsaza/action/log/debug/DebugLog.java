/*
 * Static front for DebugLogger that forwards each log level unchanged. initDebug fills the shared
 * DebugInfoItem and passes it with the application context to DebugLogger.init. The settings are
 * debug on, system-filter logging off, user-filter logging on, logs rooted at LogUtils2.logsDir,
 * and tags from AppLogTagUtil. stopLogging stops the logger and drops that configuration, leaving
 * debugInfo null until initDebug runs again.
 */
package com.galsaza.action.log.debug;

import android.content.Context;

import com.syvetix.DebugInfoItem;
import com.syvetix.DebugLogger;
import com.galsaza.action.log.LogUtils2;
import com.galsaza.app.WAApplication;

import config.AppLogTagUtil;

public class DebugLog {
    /**
     * Configuration built by initDebug; null before the first initDebug and after stopLogging.
     */
    static DebugInfoItem debugInfo;

    public static void logInfo(String TAG, String inforMsgs){
        DebugLogger.logInfo(TAG, inforMsgs);
    }

    public static void logWarning(String TAG, String Msgs){
        DebugLogger.logWarning(TAG, Msgs);
    }

    public static void clearLog() {
        DebugLogger.clearLog();
    }

    public static void logUi(String Msgs) {
        DebugLogger.log("MARSHALL-UI", Msgs);
    }

    public static void logTagged(String TAG, String Msgs) {
        DebugLogger.log(TAG, Msgs);
    }

    public static void initDebug() {
        debugInfo = DebugInfoItem.getmInstance();
        debugInfo.setbDebug(true);
        debugInfo.setbWriteSysFilterLog(false);
        debugInfo.setbWriteUserFilterLog(true);
        debugInfo.setRootLogPath(LogUtils2.logsDir);
        debugInfo.setmTags(AppLogTagUtil.getTagsList());
        debugInfo.setbLocRunApp(false);
        DebugLogger.init(WAApplication.instance.getApplicationContext(), debugInfo);
    }

    public static void startLogging(Context ctx) {
        DebugLogger.start(ctx);
    }

    public static void stopLogging(Context ctx) {
        DebugLogger.stop(ctx);
        if (debugInfo != null) {
            debugInfo = null;
        }
    }

    public static void logError(String tag, String Msgs){
        DebugLogger.logError(tag, Msgs);
    }

    public static void logTrace(String tag, String Msgs){
        DebugLogger.logTrace(tag, Msgs);
    }

    /**
     * v goes to DebugLogger.log like logTagged, and e goes to logError, so these are short aliases
     * for those calls.
     */
    public static void v(String tag, String Msgs){
        DebugLogger.log(tag, Msgs);
    }

    public static void e(String tag, String Msgs){
        DebugLogger.logError(tag, Msgs);
    }
}
