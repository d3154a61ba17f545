/*
 * Keeps a first-run flag in the "app_status_shared" preferences file. The static methods pass
 * their calls to a nested holder class, whose preferences field is set the first time the holder
 * is used. That first use reads WAApplication.instance, so the application must be created before
 * either method runs.
 */
package com.galsaza.action;

import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

/***********************************************************
 *
 *<App first Start Model>
 *@ClassName : AppFirstTimeSessions
 *
 ***********************************************************/
public class AppFirstTimeSessions  implements Serializable{

    /***********************************************************
     *Description :获取App是否首次运行
     *@return 是否首次运行
     ***********************************************************/
    public static boolean getAppRunFirstStatus() {
        return FirstStartHolder.readFirstStart();
    }

    /***********************************************************
     *Description :保存App首次运行状态
     *@param model 是否首次运行
     ***********************************************************/
    public static void saveAppRunFirstStatus(boolean model) {
        FirstStartHolder.writeFirstStart(model);
    }

    // -- static holder class: prefs are loaded on first use
    private static class FirstStartHolder {
        /**
         * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
         */
        static final SharedPreferences prefs =
                WAApplication.instance.getSharedPreferences(
                        "app_status_shared", 0);

        public static boolean readFirstStart() {
            // A value that was never saved reads as true, so a fresh install counts as a first run
            // until something saves false.
            return prefs.getBoolean("first_start", true);
        }

        public static void writeFirstStart(boolean first) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("first_start", first);

            // commit writes to storage on the calling thread before returning; its boolean result
            // is ignored here.
            editor.commit();
        }
    }
}
