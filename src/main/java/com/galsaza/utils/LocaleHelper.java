/*
 * Answers whether the default locale is one of a fixed set of languages by testing
 * Locale.getDefault().getLanguage(), and tells simplified from traditional Chinese by the country
 * code. Each call reads the current default, so results follow locale changes at runtime.
 */
package com.galsaza.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Utility to get a correct locale information from system
 */

public class LocaleHelper {

	/**
	 * Captured from Build once, when the class loads.
	 */
	public static final String manufacturer = Build.MANUFACTURER;
	public static final String model = Build.MODEL;

	/**
	 * 获取德语
	 * @return 结果
	 */
	public static boolean isGerman() {
        String language = Locale.getDefault().getLanguage();
        // Language codes are lowercase, so endsWith("de") matches "de"; some checks here use
        // startsWith and others endsWith.
        if(language.endsWith("de") ) return true;
        return false;
    }

	/**
	 * 获取法语
	 * @return 结果
	 */
	public static boolean isFrench() {
        String language = Locale.getDefault().getLanguage();
        if(language.startsWith("fr")) return true;
        return false;
    }
	
	/**
	 * 获取意大利语
	 * @return 结果
	 */
	public static boolean isItalian() {
        String language = Locale.getDefault().getLanguage();
        if(language.endsWith("it")) return true;
        return false;
    }
	
	/**
	 * 获取日语
	 * @return 结果
	 */
	public static boolean isJapanese() {
        String language = Locale.getDefault().getLanguage();
        if(language.endsWith("ja")) return true;
        return false;
    }
	
	/**
	 * 韩语
	 * @return 结果
	 */
	public static boolean isKorean() {
        String language = Locale.getDefault().getLanguage();
        if(language.endsWith("ko")) return true;
        return false;
    }
	
	/**
	 * 荷兰语
	 * @return 结果
	 */
	public static boolean isDutch() {
        String language = Locale.getDefault().getLanguage();
        if(language.startsWith("nl")) return true;
        return false;
    }

	/**
	 * 葡萄牙语
	 * @return 结果
	 */
	public static boolean isPortuguese() {
		String language = Locale.getDefault().getLanguage();
		if(language.endsWith("pt")) return true;
		return false;
	}

	/**
	 * 西班牙语
	 * @return 结果
	 */
	public static boolean isSpanish() {
		// Upper-casing means the lowercase code "es" is matched as "ES".
		String language = Locale.getDefault().getLanguage().toUpperCase();
		if(language.endsWith("ES")) return true;
		return false;
	}

	public static boolean isTraditionalChinese() {
		String language = Locale.getDefault().getLanguage();
		// Chinese needs a country code: "zh" with TW or HK in any case is traditional, while "zh"
		// with no country returns false.
		if (language.endsWith("zh")) {
			String country = Locale.getDefault().getCountry();
			if (TextUtils.isEmpty(country))
				return false;
			String lowerCountry = country.toLowerCase();
			if (lowerCountry.equals("tw") || lowerCountry.equals("hk"))
				return true;
		}
		return false;
	}

	public static boolean isSimplifiedChinese() {
		String language = Locale.getDefault().getLanguage();
		if (language.endsWith("zh")) {
			String country = Locale.getDefault().getCountry();
			if (TextUtils.isEmpty(country))
				return false;
			String lowerCountry = country.toLowerCase();
			// Only CN counts as simplified; other countries such as SG return false here and from
			// isTraditionalChinese.
			if (lowerCountry.equals("cn"))
				return true;
		}
		return false;
	}
}
