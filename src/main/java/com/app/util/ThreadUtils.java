/*
 * Sleeps the current thread, printing any interruption instead of throwing it.
 */
package com.app.util;

public class ThreadUtils {
    public static final void sleep(long time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
