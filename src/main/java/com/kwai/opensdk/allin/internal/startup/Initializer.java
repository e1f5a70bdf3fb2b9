/*
 * Delegates to TestUtil.loadTestEnv, which sets the three Constant test-server flags from shared
 * preferences, or to false when nothing was stored.
 */
package com.kwai.opensdk.allin.internal.startup;

import android.app.Application;

import com.kwai.opensdk.allin.internal.utils.TestUtil;

/**
 * First step of the SDK's start, before anything reads a server address: applies the server
 * choice kept by the hidden test entry.
 */
public class Initializer {

    public static void init(Application application) {
        TestUtil.loadTestEnv(application);
    }
}
