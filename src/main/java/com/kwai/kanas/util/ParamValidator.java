/*
 * Checks argument lists before log types are built: empty text and negative numbers are refused,
 * and null is let through.
 */
package com.kwai.kanas.util;

/**
 * Checks the values of the log types before they are built.
 */
public class ParamValidator {

    /**
     * Null passes (optional values); an empty string or a negative number throws
     * IllegalArgumentException.
     */
    public static void validate(Object... params) {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            // Only a length of zero fails, so " " passes; with "" at index 2 the message is "param
            // 2 is empty".
            if (param instanceof CharSequence && ((CharSequence) param).length() == 0) {
                throw new IllegalArgumentException("param " + i + " is empty");
            }
            // Compared as a double, so any Number type works; -0.0 and NaN pass, and -1 at index 0
            // gives "param 0 is negative: -1".
            if (param instanceof Number && ((Number) param).doubleValue() < 0) {
                throw new IllegalArgumentException("param " + i + " is negative: " + param);
            }
        }
    }

    /**
     * Picks def only for null, so an empty string or 0 is kept.
     */
    public static <T> T orDefault(T value, T def) {
        return value != null ? value : def;
    }
}
