package com.galsaza.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image helpers for the play view.
 */
public class ImageUtil {

    /** Shows the drawable resId in target; does nothing when target is null. */
    public static void showDefaultImage(ImageView target, Context context, int resId) {
        if (target != null) {
            target.setImageResource(resId);
        }
    }
}
