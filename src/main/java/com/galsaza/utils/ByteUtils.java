/*
 * Converts bytes to hex strings, reads and writes 32-bit little-endian ints in byte arrays, and
 * decodes hex-encoded text, using a symbol-ratio test to choose between UTF-8 and GBK. hexToText
 * relies on isMostlySymbols, which in turn uses isCjkChar to decide which characters count as
 * symbols.
 */
package com.galsaza.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteUtils {

    /**
     * Returns null for null input and "" for an empty array; otherwise each byte becomes two
     * lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder str = new StringBuilder("");
        if (bytes == null) {
            return null;
        }
        if (bytes.length <= 0) {
            return "";
        }
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() < 2) {
                str.append(0);
            }
            str.append(hex);
        }

        return str.toString();
    }

    public static int readIntLittleEndian(byte[] buf, int offset) {
        int ret = 0;
        // Masking each shifted byte undoes sign extension; e.g. bytes 01 02 00 00 at the offset
        // give 0x0201 = 513. offset+3 must lie within the array.
        ret = (buf[offset]&0xff) + ((buf[offset+1] << 8)&0xff00) + ((buf[offset+2] << 16)&0xff0000) + ((buf[offset+3] << 24)&0xff000000);
        return ret;
    }

    // decodes a hex string as UTF-8 text, falling back to GBK; non-hex input is returned unchanged
    public static String hexToText(String value) {
        String chars = "[a-f0-9A-F]";
        // Deletes every hex digit; anything left means the input is not pure hex, so it is
        // returned as is.
        String hexString = value.replaceAll(chars, "");
        if (hexString.length() > 0) {
            return value;
        }
        // The length rounds down, so an odd final digit is ignored.
        byte[] baKeyword = new byte[value.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                        value.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            hexString = new String(baKeyword, "UTF-8");
            if (hexString.length() == 0) {
                return value;
            }
            // If more than 40% of the UTF-8 result counts as symbols, the bytes are decoded again
            // as GBK instead.
            boolean status = isMostlySymbols(hexString);
            if (status) {
                hexString = new String(baKeyword, "GBK");
                if (hexString.length() == 0) {
                    return value;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return value;
        }
        return hexString;
    }

    public static void writeIntLittleEndian(byte[] bytes, int offset, int n) {
        bytes[offset] = (byte) (n & 0xFF);
        bytes[offset + 1] = (byte) ((n & 0xFF00) >> 8);
        bytes[offset + 2] = (byte) ((n & 0xFF0000) >> 16);
        // Casting to byte keeps only the low 8 bits, so the sign-extending shift of the top byte
        // does not affect the stored value.
        bytes[offset + 3] = (byte) ((n & 0xFF000000) >> 24);
    }

    public static long parseHexLong(String hexString) {
        long bssidLong = 0;
        try {
            // Strips a leading 0x or 0X and all double quotes before parsing base 16; unparsable
            // input falls back to 0x7ffffffe.
            bssidLong = Long.parseLong(
                    hexString
                            .replaceAll("^0[x|X]", "")
                            .replaceAll("\"", ""), 16);
        } catch (Exception e) {
            bssidLong = Long.parseLong("7ffffffe", 16);
        }
        long t = Long.parseLong("7FFFFFFF", 16);
        // Keeps only the low 31 bits, so the result is never negative; e.g. "0x1FFFFFFFF" yields
        // 0x7FFFFFFF.
        bssidLong = bssidLong & t;
        return bssidLong;
    }

    // whether the char is a CJK ideograph or CJK / general punctuation
    public static boolean isCjkChar(char input) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(input);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    // whether more than 40% of the remaining chars are neither letters, digits nor CJK chars
    public static boolean isMostlySymbols(String input) {
        // remove all whitespace
        String blank_symbol = "\\s*|\t*|\r*|\n*";
        Pattern p = Pattern.compile(blank_symbol);
        Matcher m = p.matcher(input);
        String output = m.replaceAll("");
        // remove punctuation
        String punc_symbol = "\\p{P}";
        output = output.replaceAll(punc_symbol, "");
        // symbol count
        float symbol_count = 0;
        // Only letters, digits and CJK characters escape the count; whitespace and Unicode
        // punctuation were already removed above.
        char[] charArry = output.trim().toCharArray();
        for (int i = 0; i < charArry.length; i++) {
            char ch = charArry[i];
            if (!Character.isLetterOrDigit(ch) && !isCjkChar(ch)) {
                symbol_count++;
                System.out.print(ch);
            }
        }
        // With no characters left the division is 0/0, a NaN, which compares false, so such input
        // returns false.
        float symbol_percent = symbol_count / charArry.length;
        if (symbol_percent > 0.4) {
            return true;
        }
        return false;
    }

}
