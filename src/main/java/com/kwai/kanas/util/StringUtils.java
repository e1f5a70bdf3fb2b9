/*
 * Null-safe string checks: isEmpty treats null as empty, and emptyIfNull and nullToEmpty both turn
 * null into "".
 */
package com.kwai.kanas.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Same as emptyIfNull.
     */
    public static String nullToEmpty(String s) {
        return emptyIfNull(s);
    }
}
