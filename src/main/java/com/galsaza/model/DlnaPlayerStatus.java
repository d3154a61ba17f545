package com.galsaza.model;

/**
 * Play times in seconds and as the "H:MM:SS" text that UPnP and the play screen use.
 */
public class DlnaPlayerStatus {

    /**
     * "1:02:03" gives 3723, "2:03" gives 123, "45" gives 45; text that is no time gives 0.
     */
    public static long fromTimeString(String time) {
        if (time == null) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                // fractions of a second ("0:00:05.000") are dropped
                seconds = seconds * 60 + (long) Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds < 0 ? 0 : seconds;
    }

    public static String getTimeTick(long seconds) {
        return toTimeString(seconds);
    }

    public static String getTimeTotal(long seconds) {
        return toTimeString(seconds);
    }

    /**
     * 3723 gives "1:02:03"; negative values count as 0.
     */
    private static String toTimeString(long seconds) {
        long s = Math.max(seconds, 0);
        return String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
