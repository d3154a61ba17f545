package config;

import android.graphics.Color;

/**
 * Colours the screens set from code (ints as for View.setBackgroundColor). A dark theme with a
 * gold accent; {@link #init()} sets them.
 */
public class ThemeColors {
    public static int primaryColor;
    public static int highlightColor;
    public static int progressColor;
    public static int linkColor;
    public static int linkTextColor;
    public static int textColor;
    public static int primaryTextColor;
    public static int titleColor;
    public static int titleTextColor;
    public static int inputTextColor;
    public static int hintTextColor;
    public static int backgroundColor;
    public static int pageBackgroundColor;
    public static int headerBackgroundColor;
    public static int iconDefaultColor;
    public static int iconHighlightedColor;

    static {
        init();
    }

    /** Sets every colour to its theme value. */
    public static void init() {
        int gold = Color.rgb(0xB8, 0x95, 0x5B);
        primaryColor = gold;
        highlightColor = gold;
        progressColor = gold;
        linkColor = gold;
        linkTextColor = gold;
        textColor = Color.WHITE;
        primaryTextColor = Color.WHITE;
        titleColor = Color.WHITE;
        titleTextColor = Color.WHITE;
        inputTextColor = Color.WHITE;
        hintTextColor = Color.GRAY;
        backgroundColor = Color.BLACK;
        pageBackgroundColor = Color.BLACK;
        headerBackgroundColor = Color.rgb(0x1A, 0x1A, 0x1A);
        iconDefaultColor = Color.LTGRAY;
        iconHighlightedColor = gold;
    }
}
