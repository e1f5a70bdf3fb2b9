/*
 * The version getters read the host's own PackageInfo and turn any lookup failure into a logged
 * error plus a default. The three app checks go through callDataUtil, which loads DATA_UTIL by
 * name and invokes a static method. Each caller reads the returned Object defensively: only
 * Boolean.TRUE counts as true, and only an Integer is taken as a level. A missing class, a missing
 * method or a thrown error therefore reads as false or 0.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Method;

/**
 * The host app's version, and the checks on the Kwai app (installed, signature, API level).
 * The Kwai app checks are the framework's DataUtil ones, reached by reflection because this layer
 * does not link the framework at compile time; without the framework they answer false and 0.
 */
public final class AppInfoUtils {

    private static final String DATA_UTIL = "com.kwai.opensdk.allin.internal.utils.DataUtil";

    private static final String KWAI_PACKAGE = "com.smile.gifmaker";

    private AppInfoUtils() {
    }

    /**
     * The host app's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // PackageInfo.versionName is null when the manifest sets none, so this can still return
        // null.
        return info != null ? info.versionName : "";
    }

    /**
     * The host app's versionCode, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The Kwai app is installed and carries the expected signature.
     */
    public static boolean isAuthorized(Context context) {
        return Boolean.TRUE.equals(callDataUtil("isKwaiInstalledAndAuthorized",
                new Class<?>[]{Context.class}, context));
    }

    /**
     * The Kwai app is installed, whatever its signature.
     */
    public static boolean isKwaiInstalled(Context context) {
        // The types array must match the target's declared parameter types exactly, because
        // getMethod neither widens nor unboxes.
        return Boolean.TRUE.equals(callDataUtil("isPackageInstalled",
                new Class<?>[]{Context.class, String.class}, context, KWAI_PACKAGE));
    }

    /**
     * The authorization API level the Kwai app declares, 0 when it is missing.
     */
    public static int getKwaiApiLevel(Context context) {
        Object level = callDataUtil("getKwaiApiLevel", new Class<?>[]{Context.class}, context);
        return level instanceof Integer ? (Integer) level : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogUtil.e("AppInfoUtils", "getPackageInfo " + e);
            return null;
        }
    }

    /**
     * Throwable is caught, not just Exception, so a linkage error such as NoClassDefFoundError
     * also yields null. The reflective lookup is repeated on every call.
     */
    private static Object callDataUtil(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(DATA_UTIL).getMethod(name, types);
            return method.invoke(null, args);
        } catch (Throwable e) {
            LogUtil.e("AppInfoUtils", name + " " + e);
            return null;
        }
    }
}
