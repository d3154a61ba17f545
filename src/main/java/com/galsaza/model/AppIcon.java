/*
 * Pairs a name with a drawable icon as public fields.
 */
package com.galsaza.model;

import android.graphics.drawable.Drawable;

/**
 * 应用图标
 */
public class AppIcon {
    public String name;
    public Drawable icon;
}
