/*
 * Static helper. NO_WRAP keeps the output on one line with no trailing newline, so it can sit
 * inside a JSON string; for example, "ab" gives "YWI=".
 */
package com.velraria.fingerprint.common.data.encode;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encoding of a single feature value.
 */
public class ValueEncoder {

    /**
     * @param value the raw value
     * @return Base64 (no wrap) of the UTF-8 value, "" for null
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(Charset.forName("utf-8")), Base64.NO_WRAP);
    }
}
