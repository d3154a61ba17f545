/*
 * Holds process-wide logging settings in one instance created at class load. The settings are a
 * debug flag, two filter-log switches, a local-run flag, a tag list and a root directory. The App
 * and Crash log folder paths are built from that root directory. Callers set the root path and
 * flags, then read the derived paths.
 */
package com.syvetix;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 调试/发布状态, 日志开关，日志根目录; 配置选项
 *
 */

public class DebugInfoItem implements Serializable {
    private static final String AppLogDirName = "App";
    private static final String CrashLogDirName = "Crash";
    /**
     * Created when the class loads, so getmInstance never returns null.
     */
    private static DebugInfoItem mInstance = new DebugInfoItem();

    //基础路径
    private String rootLogPath = "";

    //调试开关
    private boolean bDebug = true;

    //写系统过滤日志 独立开关
    private boolean bWriteSysFilterLog = false;

    //写自定义过滤日志 独立开关
    private boolean bWriteUserFilterLog = false;

    //本地运行App
    private boolean bLocRunApp = false;

    //自定义过滤TAG
    private List<String> mTags = new ArrayList<>();


    private DebugInfoItem() {

    }

    public static DebugInfoItem getmInstance() {
        return mInstance;
    }

    public void addLogTag(String tag) {
        // Recreates the list if setmTags stored null; duplicate tags are kept.
        if(mTags == null)  mTags = new ArrayList<>();
        mTags.add(tag);
    }

    public String getAppLogDirPath() {
        if (TextUtils.isEmpty(rootLogPath)) return "";
        // Takes the last character, or the whole string when it has only one, so the check below
        // asks whether the root ends with the separator. With '/' as separator, both /sdcard/log/
        // and /sdcard/log give /sdcard/log/App.
        String subPath = (rootLogPath.length() == 1)?rootLogPath:rootLogPath.substring(rootLogPath.length() - 1);

        if (subPath.contains(File.separator)) {
            return rootLogPath + AppLogDirName;
        } else {
            return rootLogPath + File.separator + AppLogDirName;
        }
    }

    public String getCrashLogDirPath() {
        if (TextUtils.isEmpty(rootLogPath)) return "";
        String subPath = (rootLogPath.length() == 1)?rootLogPath:rootLogPath.substring(rootLogPath.length() - 1);
        // With the local-run flag set, the crash folder sits under external storage and ignores
        // rootLogPath. An empty root still returns an empty string first.
        if (bLocRunApp) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + CrashLogDirName;
        }
        if (subPath.contains(File.separator)) {
            return rootLogPath + CrashLogDirName;
        } else {
            return rootLogPath + File.separator + CrashLogDirName;
        }
    }


    public List<String> getmTags() {
        return mTags;
    }

    public boolean isbDebug() {
        return bDebug;
    }

    public boolean isbLocRunApp() {return bLocRunApp;}

    public boolean isbWriteSysFilterLog() {
        return bWriteSysFilterLog;
    }

    public boolean isbWriteUserFilterLog() {
        return bWriteUserFilterLog;
    }

    public void setRootLogPath(String rootLogPath) {
        this.rootLogPath = rootLogPath;
    }

    public void setbDebug(boolean bDebug) {
        this.bDebug = bDebug;
    }

    public void setbLocRunApp(boolean locRunApp) { bLocRunApp = locRunApp;}

    public void setbWriteSysFilterLog(boolean bWriteSysFilterLog) {
        this.bWriteSysFilterLog = bWriteSysFilterLog;
    }

    public void setbWriteUserFilterLog(boolean bWriteUserFilterLog) {
        this.bWriteUserFilterLog = bWriteUserFilterLog;
    }

    /**
     * Stores the given list itself, so later changes made by the caller or by addLogTag are
     * shared.
     */
    public void setmTags(List<String> mTags) {
        this.mTags = mTags;
    }

}
