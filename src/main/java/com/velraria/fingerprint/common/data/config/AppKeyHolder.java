/*
 * Process-wide singleton. The field is volatile, so a key set on one thread is seen by the thread
 * that sends requests. It stays null until setAppKey is called, and NetworkRequester sends
 * whatever is held at that moment.
 */
package com.velraria.fingerprint.common.data.config;

/**
 * Holds the app key sent with each DFP request.
 */
public class AppKeyHolder {
    private static final AppKeyHolder INSTANCE = new AppKeyHolder();
    private volatile String appKey;

    private AppKeyHolder() {
    }

    public static AppKeyHolder getInstance() {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
