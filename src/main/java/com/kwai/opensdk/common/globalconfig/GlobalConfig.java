/*
 * Static bridge to one host-supplied GlobalConfigListener. Once setListener has stored a listener,
 * each accessor delegates to it; until then, each returns false, null or does nothing, so the SDK
 * runs on defaults. HttpUtil consults getHttpProxy to decide whether requests go through the host.
 */
package com.kwai.opensdk.common.globalconfig;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.common.util.DeviceIdUtil;

import java.util.HashMap;

public class GlobalConfig {

    private static GlobalConfigListener listener;


    /**
     * A non-empty id from the listener wins; otherwise DeviceIdUtil derives one and caches it.
     */
    public static String getDeviceId(Context context) {
        if (listener != null && !TextUtils.isEmpty(listener.getDeviceId())) {
            return listener.getDeviceId();
        }
        return DeviceIdUtil.getDeviceId(context);
    }

    public static void notifyAdultResult(int result) {
        if (listener != null) {
            listener.onGetAdultResult(result);
        }
    }

    /**
     * Replaces any earlier listener; passing null brings back the defaults.
     */
    public static void setListener(GlobalConfigListener listener) {
        GlobalConfig.listener = listener;
    }

    public static void reportStatistics(String eventId, HashMap<String, String> params) {
        if (listener != null) {
            listener.onStatistics(eventId, params);
        }
    }


    public static boolean isCertForce() {
        if (listener != null) {
            return listener.isCertForce();
        }
        return false;
    }

    public static boolean isCertRequired() {
        if (listener != null) {
            return listener.isCertRequired();
        }
        return false;
    }

    public static boolean needAntiAddiction() {
        if (listener != null) {
            return listener.needAntiAddiction();
        }
        return false;
    }

    public static boolean needFollowing() {
        if (listener != null) {
            return listener.needFollowing();
        }
        return false;
    }

    public static boolean isTestEnv() {
        if (listener != null) {
            return listener.isTestEnv();
        }
        return false;
    }


    public static JSBridgeProxy getJsBridgeProxy() {
        if (listener != null) {
            return listener.getJsBridgeProxy();
        }
        return null;
    }

    /**
     * A null result makes HttpUtil send requests itself.
     */
    public static HttpProxy getHttpProxy() {
        if (listener != null) {
            return listener.getHttpProxy();
        }
        return null;
    }

}
