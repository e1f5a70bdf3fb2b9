/*
 * Reads connectivity and device-identifier state from Android system services. Most methods return
 * a fixed fallback instead of throwing: null for the network name, NETWORK_NONE for type,
 * NETWORK_TYPE_UNKNOWN for subtype, false for Wi-Fi and an empty string for the device ID.
 * isConnected builds on getNetworkType. getImei may start a runtime permission request through
 * PermissionUtil, while getImeiFromGlobalContext uses the application context and never requests
 * one.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;

import java.util.HashMap;

public final class NetworkUtil {

    /**
     * Returned by getNetworkType when no active network is found; isConnected treats any value of
     * 0 or more as connected.
     */
    private static final int NETWORK_NONE = -1;

    /**
     * Code-to-name lookup filled once when the class loads; several codes share one name.
     */
    private static final HashMap<String, String> operatorNames = new HashMap<String, String>();

    static {
        operatorNames.put("46000", "ChinaMobile");
        operatorNames.put("46002", "ChinaMobile");
        operatorNames.put("46007", "ChinaMobile");
        operatorNames.put("46003", "ChinaTelecom");
        operatorNames.put("46005", "ChinaTelecom");
        operatorNames.put("46001", "ChinaUnicom");
        operatorNames.put("46006", "ChinaUnicom");
        operatorNames.put("46020", "ChinaMobile");
    }

    @SuppressLint("MissingPermission")
    public static String getActiveNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            try {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Exception ignore) {
            }
        }
        String networkInfo = null;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            networkInfo = activeNetworkInfo.getTypeName();
        }
        return networkInfo;
    }

    /**
     * Uses the top activity from the lifecycle manager, falls back to GlobalData's current
     * activity, and returns an empty string if neither exists.
     */
    public static String getImei() {
        Activity currentActivity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (currentActivity == null) {
            currentActivity = GlobalData.getCurrentActivity();
        }
        if (currentActivity == null) {
            return "";
        }
        String imeiId = "";
        try {
            TelephonyManager telManager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                imeiId = telManager.getDeviceId();
            }else {
                // On Android 6.0+ a missing READ_PHONE_STATE grant starts a request, but the
                // user's answer arrives later, so getDeviceId is still called now. If that call
                // throws, the catch below returns an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtil.requestPermission(currentActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PermissionUtil.PermissionType.READ_PHONE_STATE);
                }
                imeiId = telManager.getDeviceId();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("getIMEI",e.getMessage());
            return "";
        }
        return imeiId;
    }

    /**
     * The return inside finally makes every path return imei and discards any Throwable. The
     * result is the empty string on failure; otherwise it is whatever getDeviceId returns, which
     * may be null.
     */
    public static String getImeiFromGlobalContext() {
        Context context = GlobalData.getApplication();
        String imei = "";
        try {
            @SuppressLint({"MissingPermission", "HardwareIds"})
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Throwable throwable) {
            Log.d("getIMEI", throwable.toString());
        } finally {
            return imei;
        }
    }

    /**
     * True when getNetworkType finds an active network of any type; unlike
     * getActiveNetworkTypeName, it does not check isConnected on that network.
     */
    public static boolean isConnected(Context context) {
        return getNetworkType(context) >= 0;
    }

    /**
     * Returns the active network's ConnectivityManager type, e.g. TYPE_MOBILE (0) or TYPE_WIFI
     * (1). Returns NETWORK_NONE when the service or active network is missing or the lookup
     * throws.
     */
    public static int getNetworkType(Context context) {
        int networkState = NETWORK_NONE;
        ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return networkState;
        }
        if (connectivityManager == null) {
            return networkState;
        }

        try {
            NetworkInfo activeNetworkInfo;
            if((activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null){
                networkState = (activeNetworkInfo.getType());
            }
        } catch (Exception e) {
        }
        return networkState;
    }

    /**
     * Returns the active network's subtype, a TelephonyManager NETWORK_TYPE_* value for mobile
     * networks. Returns NETWORK_TYPE_UNKNOWN when no active network is found or a lookup throws.
     */
    public static int getNetworkSubtype(Context context) {
        int networkSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        ConnectivityManager connectivityManager = null;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return networkSubtype;
        }

        if (connectivityManager == null) {
            return networkSubtype;
        }

        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return networkSubtype;
        }

        if (networkInfo == null) {
            return networkSubtype;
        }

        networkSubtype = networkInfo.getSubtype();

        return networkSubtype;
    }

    /**
     * True only when the active network is TYPE_WIFI; each failure along the way returns false
     * early.
     */
    public static boolean isWifi(Context context) {
        boolean wifi = false;
        ConnectivityManager connectivityManager = null;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return wifi;
        }

        if (connectivityManager == null) {
            return wifi;
        }

        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return wifi;
        }

        if (networkInfo == null) {
            return wifi;
        }

        int networkType = networkInfo.getType();
        if (ConnectivityManager.TYPE_WIFI == networkType) {
            wifi = true;
        }
        return wifi;
    }

}
