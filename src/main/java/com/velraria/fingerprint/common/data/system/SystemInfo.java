/*
 * Static readers of operating-system build fields. NetworkRequester sends them as features k8,
 * k16, k19, k23, k27 and k40. All come from android.os.Build, except getK40Feature, which reads a
 * JVM property and can be null.
 */
package com.velraria.fingerprint.common.data.system;

import android.os.Build;

/**
 * Operating system features.
 */
public class SystemInfo {

    /**
     * @return the Android release version
     */
    public static String getK8Feature() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return the Android API level
     */
    public static String getK16Feature() {
        // The int is turned into text, for example 30 gives "30".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * @return the build fingerprint
     */
    public static String getK19Feature() {
        return Build.FINGERPRINT;
    }

    /**
     * @return the board name
     */
    public static String getK23Feature() {
        return Build.BOARD;
    }

    /**
     * @return the hardware name
     */
    public static String getK27Feature() {
        return Build.HARDWARE;
    }

    /**
     * @return the kernel version (system property os.version)
     */
    public static String getK40Feature() {
        return System.getProperty("os.version");
    }
}
