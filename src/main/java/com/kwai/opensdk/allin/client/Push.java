/*
 * Abstract push service whose static instance, returned by getInstance, is set by subclasses;
 * language defaults to "zh" and enabled to true.
 */
package com.kwai.opensdk.allin.client;

import android.app.Application;

public abstract class Push {

    public static Push getInstance() {
        return instance;
    }

    protected static Push instance;

    public abstract void init(Application app);

    protected static String language = "zh";
    protected static boolean enabled = true;

    public String getLanguage() {
        return language;
    }
}
