package com.galsaza.utils;

import android.view.ViewGroup;

/**
 * View helpers for inflated dialogs.
 */
public class ViewUtils {

    /** Lays an inflated view tree out again; sizes come from its layout XML. */
    public static void adjustLayout(ViewGroup group) {
        if (group != null) {
            group.requestLayout();
        }
    }
}
