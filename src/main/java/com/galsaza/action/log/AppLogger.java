package com.galsaza.action.log;

/**
 * The app's log calls under the name its callers use; {@link com.galsaza.action.log.debug.DebugLog}
 * does the work.
 */
public class AppLogger extends com.galsaza.action.log.debug.DebugLog {

    /** The calls of the debug log, under AppLogger. */
    public static class DebugLog extends com.galsaza.action.log.debug.DebugLog {
    }
}
