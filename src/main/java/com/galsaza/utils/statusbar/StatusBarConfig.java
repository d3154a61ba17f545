package com.galsaza.utils.statusbar;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours and translucency of an activity's status and navigation bars.
 */
public class StatusBarConfig {
    private final Activity activity;
    private boolean statusBarTintEnabled;
    private boolean navigationBarTintEnabled;

    public StatusBarConfig(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTintEnabled = enabled;
    }

    /** Colours the status bar when its tint is enabled. */
    public void setStatusBarTintColor(int color) {
        if (statusBarTintEnabled) {
            setStatusBarColor(color);
        }
    }

    /** Colours the navigation bar when its tint is enabled. */
    public void setNavigationBarTintColor(int color) {
        if (navigationBarTintEnabled) {
            setNavigationBarColor(color);
        }
    }

    public void setStatusBarColor(int color) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void setNavigationBarColor(int color) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /** Lets the content draw under the status bar. */
    public void setTranslucent(boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Makes the content view keep clear of the system bars. */
    public void setFitsSystemWindows(boolean fits) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setFitsSystemWindows(fits);
        }
    }

    public Config getConfig() {
        return new Config(activity);
    }

    /** Sizes of the system bars. */
    public static class Config {
        private final int statusBarHeight;

        Config(Activity activity) {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        }

        /** Height of the status bar in pixels; the flag (with the action bar) adds nothing here. */
        public int getPixelInsetTop(boolean withActionBar) {
            return statusBarHeight;
        }
    }
}
