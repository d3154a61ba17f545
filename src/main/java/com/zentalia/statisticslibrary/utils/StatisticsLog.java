/*
 * Sends library log lines to a callback the host app registers, or to Logcat at info level when
 * none is set. The callback is held in one static field shared across the process.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Log;

public class StatisticsLog {
	private static final String StaticticsTAG = "StatisticsLogs";
	public interface  StatisticsLogCallBack{
		void log(String tag, String msg);
	}

	private static StatisticsLogCallBack logCallback;
	
	public static void setLogCallback(StatisticsLogCallBack statisticsLogCallback){
		StatisticsLog.logCallback = statisticsLogCallback;
	}
	
	public static void i(String log) {
		// Passing null to setLogCallback restores Logcat output.
		if(logCallback!=null){
			logCallback.log(StaticticsTAG,log);
		}else{			
			Log.i(StaticticsTAG,log);
		}
	}
	
}
