/*
 * Keeps the last dfp and its device-info secret in a private shared-preferences file, behind one
 * lazily created instance. saveDfp writes both values together, and the getters read them back,
 * with null for anything never saved.
 */
package com.velraria.fingerprint.common.service.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent store of the last DFP value and the device-info secret it was obtained for.
 */
public class CacheStore {
    private static final String PREFS_NAME = "dfp_cache";
    private static final String KEY_DEV_INFO = "cache_m";
    private static final String KEY_DFP = "cache_e";
    private static CacheStore instance;
    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        // The application context is used so that the single instance holds no activity alive,
        // whatever context the first caller passes.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first callers cannot create two instances. Contexts passed on later
     * calls are ignored.
     */
    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new CacheStore(context);
        }
        return instance;
    }

    /**
     * @return "cache_m" (device-info secret) and "cache_e" (dfp), null when not saved
     */
    public Map<String, String> getCacheMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_DEV_INFO, prefs.getString(KEY_DEV_INFO, null));
        map.put(KEY_DFP, prefs.getString(KEY_DFP, null));
        return map;
    }

    public void saveDfp(String dfp, String devInfo) {
        // Both keys go into one edit, so readers never see a new dfp paired with an old secret.
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_DFP, dfp).putString(KEY_DEV_INFO, devInfo).apply();
    }

    public String getCachedDfp() {
        return prefs.getString(KEY_DFP, null);
    }
}
