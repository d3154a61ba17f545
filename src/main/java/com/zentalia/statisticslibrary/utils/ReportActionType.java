package com.zentalia.statisticslibrary.utils;

/**
 * The action names of the events the library reports.
 */
public class ReportActionType {
    public static final String OPEN_APP = "openApp";
    public static final String FOREGROUND_APP = "foregroundApp";
    public static final String BACKGROUND_APP = "backgroundApp";
    public static final String MUSIC_SERVICE = "musicService";
    public static final String UPLOAD_LOG = "uploadLog";
}
