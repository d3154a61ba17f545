package com.galsaza.utils;

/**
 * Helper class for the newer locale tag format as specified by IETF.
 */
public class LocaleUtils {

    /**
     * All locale tags should be lowercase, and Locale's toString returns
     * uppercase country codes.
     *
     * @return The device locale tag.
     */
    public static String getLocaleTag() {
        String localeString = "en-us";
        // The first match wins. Any other language, including Chinese without a cn, tw or hk
        // country, yields en-us. Portuguese and Spanish always use the pt-pt and es-es regions.
        if (LocaleHelper.isSimplifiedChinese())
            localeString = "zh-cn";
        else if (LocaleHelper.isTraditionalChinese())
            localeString = "zh-tw";
        else if (LocaleHelper.isGerman())
            localeString = "de-de";
        else if (LocaleHelper.isJapanese())
            localeString = "ja-jp";
        else if (LocaleHelper.isKorean())
            localeString = "ko-kr";
        else if (LocaleHelper.isItalian())
            localeString = "it-it";
        else if (LocaleHelper.isPortuguese())
            localeString = "pt-pt";
        else if (LocaleHelper.isFrench())
            localeString = "fr-fr";
        else if (LocaleHelper.isDutch())
            localeString = "nl-nl";
        else if (LocaleHelper.isSpanish())
            localeString = "es-es";
        return localeString;
    }
}
