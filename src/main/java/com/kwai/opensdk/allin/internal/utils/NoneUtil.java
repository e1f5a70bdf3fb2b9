/*
 * Null-safe checks for a live activity and a non-empty string.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;

public class NoneUtil {
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static boolean isNotEmpty(String source) {
        // Whitespace-only strings count as non-empty.
        return source != null && !"".equals(source);
    }
}
