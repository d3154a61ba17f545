/*
 * Looks up resource ids by name and type in the application's own package, using the WAApplication
 * instance. getResourceId returns Integer.MIN_VALUE if the lookup throws, while getIdentifier
 * itself returns 0 for an unknown name. Only getDrawableId turns 0 into a fixed fallback drawable,
 * so string and dimension ids can still come back as 0.
 */
package com.draverio.resources;

import android.content.res.Resources;

import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

public class ResourceUtils {
    public static int getResourceId(String resName, String type) {
        try {
            return getAppResources().getIdentifier(resName, type, getAppPackageName());
        } catch (Exception e) {

            return Integer.MIN_VALUE;
        }
    }

    public static String getAppPackageName() {
        return WAApplication.instance.getPackageName();
    }

    public static Resources getAppResources() {
        return WAApplication.instance.getResources();
    }

    public static int getDrawableId(String resName) {
        int exit = getResourceId(resName, "drawable");
        if (exit == 0) {
            exit = R.drawable.player_017;
        }
        return exit;
    }

    public static int getStringId(String resName) {
        return getResourceId(resName, "string");
    }

    public static int getDimenId(String resName) {
        return getResourceId(resName, "dimen");
    }
}
