package com.galsaza.action.log;

/**
 * File helpers of the log folders, under the name the firmware files use.
 */
public class LogFileUtils {

    /** The log folders' file helpers ({@link com.galsaza.action.log.io.FileUtils}). */
    public static class FileUtils extends com.galsaza.action.log.io.FileUtils {
    }
}
