/*
 * Wraps the name-based id lookups of ResourceUtils so that a missing or bad name yields a sentinel
 * instead of an exception: null for drawables and strings, and Integer.MIN_VALUE for dimensions.
 */
package com.draverio.resources;

import android.graphics.drawable.Drawable;

public class SafeResources extends ResourceUtils {

    public static Drawable getDrawableSafe(String drawableName) {
        try {
            int drawableId = getDrawableId(drawableName);
            // An unknown name still yields a drawable here, because getDrawableId falls back to a
            // fixed one. A string or dimension id of 0 makes the Resources call throw, and the
            // catch handles it.
            return getAppResources().getDrawable(drawableId);
        } catch (Exception e) {

            return null;
        }
    }

    public static String getStringSafe(String key) {
        try {
            int strId = getStringId(key);
            return getAppResources().getString(strId);
        } catch (Exception e) {

            return null;
        }
    }

    public static float getDimensionSafe(String dimenName) {
        try {
            int id = getDimenId(dimenName);
            float duration = getAppResources().getDimension(
                    id);
            return duration;
        } catch (Exception e) {
            // Integer.MIN_VALUE marks a missing dimension
            return -2147483648;
        }
    }

    public static String[] getStringArraySafe(int id) {
        String[] strList = getAppResources().getStringArray(id);

        if (strList == null || strList.length == 0)
            strList = null;
        return strList;
    }

}
