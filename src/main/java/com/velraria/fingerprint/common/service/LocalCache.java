/*
 * Wraps the private preferences file "dfp_local", which holds one flag. The default of true means
 * a fresh install, or one with cleared app data, counts as first.
 */
package com.velraria.fingerprint.common.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent flags of the DFP client.
 */
public class LocalCache {
    private static final String PREFS_NAME = "dfp_local";
    private static final String KEY_FIRST_REQUEST = "first_request";
    private final SharedPreferences prefs;

    public LocalCache(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return true until the first request has been made on this install
     */
    public boolean isFirstRequest() {
        return prefs.getBoolean(KEY_FIRST_REQUEST, true);
    }

    public void setFirstRequest(boolean first) {
        // apply writes in the background. The new value is read back at once within the process,
        // but it may not reach disk if the process dies right away.
        prefs.edit().putBoolean(KEY_FIRST_REQUEST, first).apply();
    }
}
