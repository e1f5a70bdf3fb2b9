/*
 * Checks the SDK level before calling checkSelfPermission. Context.checkSelfPermission exists only
 * from API 23, so the call is never reached on older devices.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks a runtime permission, treating every permission as granted on platform versions that lack
 * runtime permissions.
 */
public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
