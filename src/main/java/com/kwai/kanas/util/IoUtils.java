/*
 * Closes a stream or resource without the caller handling null or IOException.
 */
package com.kwai.kanas.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still reaches the
            // caller.
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
