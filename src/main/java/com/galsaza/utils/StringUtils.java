package com.galsaza.utils;

import java.util.regex.Pattern;

/**
 * String checks.
 */
public class StringUtils {
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    /** True for null or "". */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().isEmpty();
    }

    /** True for an address of the form name@domain.tld; null and blanks are not valid. */
    public static boolean isValidEmail(CharSequence email) {
        return email != null && EMAIL.matcher(email.toString().trim()).matches();
    }
}
