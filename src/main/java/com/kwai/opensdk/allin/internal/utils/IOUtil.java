/*
 * Holds a close helper for finally blocks. Only IOException is swallowed, so a runtime exception
 * thrown by close still propagates.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes and ignores a failure; null is allowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
