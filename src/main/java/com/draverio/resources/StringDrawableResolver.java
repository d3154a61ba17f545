/*
 * Resolves display strings, drawables and dimensions from resource names, falling back in steps
 * when a name has no resource, and builds tinted state-list drawables. resolveString tries a
 * prefixed key, then the bare key, then the key text itself, and finally rewrites brand words.
 * createStateDrawableFromKeys loads two drawables by name, tints a copy of each and combines them
 * with createStateDrawable, or returns the single one that exists.
 */
package com.draverio.resources;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.zoundindustries.marshallvoice.R;

public class StringDrawableResolver {

    /**
     * The application and default id are ignored, so a missing name gives the fixed fallback
     * drawable from getDrawableId rather than defaultResId.
     */
    public  static Drawable getDrawable(Application application,int defaultResId, String name) {
        return SafeResources.getDrawableSafe(name);
    }

    public  static float getDimension2(Application application, int defaultResId, String name) {
        float d = SafeResources.getDimensionSafe(name);
        // Integer.MIN_VALUE is the failure sentinel from getDimensionSafe, and only then is the
        // default resource read.
        if (d == -2147483648) {
            d = application.getResources().getDimension(defaultResId);
        }
        return d;
    }

    private static String toPrefixedKey(String key) {
        if (isAppKey(key)) {
            return key;
        }
        // Every key except the four app-level keys gets a fixed prefix and an underscore, e.g.
        // "play" becomes "<prefix>_play".
        return new StringBuffer().append("marshall").append("_").append(key).toString();
    }

    private static boolean isAppKey(String key) {
        return key.equals("app_name") || key.equals("app_title") || key.equals("title_dev_add") || key.equals("Device_name_header");
    }

    /**
     * Ignores application and defaultResId and delegates to resolveString, so the default resource
     * is not consulted.
     */
    public static String getString2(Application application, int defaultResId, String name) {
        return resolveString(name);
    }
    /**
     * Because the key text itself is the last fallback, a non-empty key always yields text.
     * Example: for "play" with no prefixed string but a "play" string of "Play", the second lookup
     * returns "Play". An empty key returns "" before any lookup.
     */
    public static String resolveString(String keyName) {
        if (StringUtils.isEmpty(keyName)) {
            return "";
        }
        String modeledStr = SafeResources.getStringSafe(toPrefixedKey(keyName));
        if (StringUtils.isEmpty(modeledStr)) {
            modeledStr = SafeResources.getStringSafe(keyName);
        }

        if (StringUtils.isEmpty(modeledStr)) {
            modeledStr = keyName;
        }
        modeledStr = replaceBrandName(modeledStr);
        return modeledStr;
    }
    public static String[] getStringArray(int id) {
        String[] strList = SafeResources.getStringArraySafe(id);
        if (strList == null || strList.length == 0)
            strList = null;
        return strList;

    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so order matters. A disabled
     * view shows the select drawable, a pressed or focused view shows it too, and an enabled view
     * otherwise shows the normal one. The empty set is added last and catches every remaining
     * state.
     */
    public static StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable SelectDrawable) {
        StateListDrawable drawable = new StateListDrawable();

        int[] disable_state_selected = {-android.R.attr.state_enabled};
        drawable.addState(disable_state_selected, SelectDrawable);

        int[] state_selected = {android.R.attr.state_pressed, android.R.attr.state_enabled};
        int[] state_focused = {android.R.attr.state_focused};
        int[] state_pressed = {android.R.attr.state_pressed};
        int[] state_enabled = {android.R.attr.state_enabled};
        int[] state_unselected = {};

        drawable.addState(state_selected, SelectDrawable);
        drawable.addState(state_focused, SelectDrawable);
        drawable.addState(state_pressed, SelectDrawable);
        drawable.addState(state_enabled, normalDrawable);
        drawable.addState(state_unselected, normalDrawable);
        return drawable;
    }

    public static Drawable tintDrawable(Application application,
                                        Drawable drawable,
                                        int color ){
        if (drawable == null)
            return null;
        // The tint is applied to a copy, so the drawable loaded from resources keeps its own
        // colour.
        Drawable disabled = StringDrawableResolver.mutateCopy(drawable);
        if (disabled == null)
            return null;
        androidx.core.graphics.drawable.DrawableCompat.setTint(disabled, color);
        return disabled;
    }

    public static Drawable mutateCopy(Drawable input) {
        if (input == null)
            return null;
        // A new drawable is built from the constant state when there is one, so mutate() affects
        // only this copy and not others sharing that state. Bounds are then set to the intrinsic
        // size.
        Drawable result = androidx.core.graphics.drawable.DrawableCompat.wrap(input.getConstantState() == null ? input : input.getConstantState().newDrawable()).mutate();
        if (result == null)
            return input;
        result.setBounds(0, 0, input.getIntrinsicWidth(), input.getIntrinsicHeight());
        return result;
    }

    public static Drawable createStateDrawableFromKeys(Application application,
                                                       String normalKeyName,int normalColor,
                                                       String selectKeyName,int selectColor) {
        if (StringUtils.isEmpty(normalKeyName) && StringUtils.isEmpty(selectKeyName))
            return null;
        Drawable normalDrawable = SafeResources.getDrawableSafe(normalKeyName);
        Drawable selectedDrawable = SafeResources.getDrawableSafe(selectKeyName);
        if (normalDrawable == null && selectedDrawable == null)
            return null;
        Drawable normalDisabled = null;
        Drawable selectedDisabled = null;
        if (normalDrawable != null) {
            normalDisabled = StringDrawableResolver.tintDrawable(application, normalDrawable, normalColor);
        }
        if (selectedDrawable != null) {
            selectedDisabled = StringDrawableResolver.tintDrawable(application, selectedDrawable, selectColor);
        }

        // When only one tinted drawable results, it is returned alone rather than as a state list.
        if (normalDisabled == null && selectedDisabled == null)
            return null;
        if (normalDisabled == null)
            return selectedDisabled;
        if (selectedDisabled == null)
            return normalDisabled;

        return createStateDrawable(normalDisabled, selectedDisabled);
    }
    /// 替换app名子
    private static String replaceBrandName(String str) {
        // Any string containing the placeholder marker becomes empty. Otherwise a fixed phone
        // product word becomes "Phone", and two spellings of a fixed brand word are replaced with
        // the app_title string.
        if (str.contains("IS_NULL_HOLDER")) {
            return "";
        }
        if (str.contains("iPhone")) {
            str = str.replaceAll("iPhone", "Phone");
        }
        if (str.contains("MÜZO")) {
            str = str.replaceAll("MÜZO", WAApplication.instance.getResources().getString(R.string.app_title));
        }

        if (str.contains("MUZO")) {
            str = str.replaceAll("MUZO", WAApplication.instance.getResources().getString(R.string.app_title));
        }
        return str;
    }
}
