/*
 * Thin wrapper over android.util.Log with one fixed tag, so all client output can be filtered
 * together. logError keeps the full stack trace.
 */
package com.velraria.fingerprint.common;

import android.util.Log;

/**
 * Log output of the DFP client.
 */
public class Logger {
    private static final String TAG = "DfpClient";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
