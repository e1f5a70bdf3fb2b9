/*
 * Static readers of android.os.Build fields. NetworkRequester sends the model as feature k6 and
 * the manufacturer as k29.
 */
package com.velraria.fingerprint;

import android.os.Build;

/**
 * Device model features.
 */
public class DeviceInfo {

    /**
     * @return the device model
     */
    public static String getK6Feature() {
        return Build.MODEL;
    }

    /**
     * @return the device manufacturer
     */
    public static String getK29Feature() {
        return Build.MANUFACTURER;
    }
}
