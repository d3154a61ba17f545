package com.ui.statusbar;

import android.app.Activity;
import android.graphics.Color;

import com.galsaza.utils.statusbar.StatusBarConfig;

/**
 * Sets up the status bar of a full-screen page.
 */
public class StatusBarHelper {

    /**
     * Tints the status bar black at the given alpha (0 to 255) over the page's own background.
     */
    public static void setup(Activity activity, int alpha) {
        StatusBarConfig config = new StatusBarConfig(activity);
        config.setStatusBarTintEnabled(true);
        config.setStatusBarTintColor(Color.argb(alpha, 0, 0, 0));
    }
}
