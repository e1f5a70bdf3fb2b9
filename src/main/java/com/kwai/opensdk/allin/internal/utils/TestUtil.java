/*
 * bindTestEntry installs the long-press toggle only when logging is on. Each press flips the three
 * Constant server flags together, stores the new value in shared preferences and shows it in a
 * toast. loadTestEnv reads the stored value back at startup, defaulting to false. setTestEnv is
 * the only place that writes the flags, so they always move as one.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Hidden test entry. In debug mode (Constant.logEnabled, set by init), a long press on the web
 * page title switches the open, order and push servers between their test and production hosts.
 * The choice is kept and applied again at the next start by Initializer.
 */
public class TestUtil {
    private static final String PREF_NAME = "all_in_sdk";
    private static final String KEY_TEST_ENV = "test_env";

    public static void bindTestEntry(View titleView, final Activity activity) {
        if (!Constant.logEnabled) {
            return;
        }
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The new value is the inverse of openTestEnv alone; the other two flags are then
                // overwritten to match it.
                boolean testEnv = !Constant.openTestEnv;
                setTestEnv(testEnv);
                activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_TEST_ENV, testEnv).apply();
                Toast.makeText(activity, "test env: " + testEnv, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    public static void loadTestEnv(Context context) {
        setTestEnv(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_TEST_ENV, false));
    }

    private static void setTestEnv(boolean testEnv) {
        Constant.openTestEnv = testEnv;
        Constant.allinTestEnv = testEnv;
        Constant.pushTestEnv = testEnv;
    }
}
