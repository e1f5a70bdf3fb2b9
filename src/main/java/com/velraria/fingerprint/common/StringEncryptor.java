/*
 * One-way hash: SHA-256 over the UTF-8 bytes, then Base64 through DfpUtils. The key cannot be
 * turned back into the device info, and any change in the input changes the whole key.
 */
package com.velraria.fingerprint.common;

import com.velraria.fingerprint.DfpUtils;

import java.security.MessageDigest;

/**
 * Turns the collected device info into the device-info secret kept as cache key.
 * The same input always gives the same secret, so runs on an unchanged device can be matched.
 */
public class StringEncryptor {

    /**
     * @param content the device info string
     * @return the Base64 SHA-256 digest of the UTF-8 content
     */
    public static String encrypt(String content) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A null content also ends up here: its NullPointerException is caught and rethrown as
            // IllegalStateException.
            return DfpUtils.base64Encode(sha.digest(content.getBytes("utf-8")));
        } catch (Exception e) {
            //  SHA-256 and UTF-8 exist on every platform
            throw new IllegalStateException(e);
        }
    }
}
