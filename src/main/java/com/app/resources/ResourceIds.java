/*
 * Two fixed integer resource identifiers kept as compile-time constants.
 */
package com.app.resources;

public final class ResourceIds {
    public static final int primaryResId = 2131296905;
    public static final int secondaryResId = 2131296906;
}
