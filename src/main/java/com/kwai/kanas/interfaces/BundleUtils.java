/*
 * Reads a string value from a Bundle through one static helper.
 */
package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BundleUtils {

    /**
     * The string under key, or null when it is absent.
     */
    @Nullable
    public static String extractString(@NonNull Bundle bundle, @NonNull String key) {
        // A value stored under key with some other type also gives null.
        return bundle.getString(key);
    }
}
