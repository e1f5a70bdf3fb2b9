/*
 * Reads telephony identifiers and returns "" instead of null. getDeviceIds loops over the phone
 * slot count. For each slot it reflects getDeviceId and getImei and calls getMeid on API 26+. It
 * adds each non-empty value in that order, skipping an MEID or IMEI that is already in the list.
 * getImsi and getDeviceId call the single-slot APIs directly and turn a SecurityException into "".
 */
package com.kwai.kanas.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话相关的工具类
 */
public class TelephonyUtils {

    public static int getPhoneCount(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        // Called through reflection; a null result falls back to one slot.
        Integer phoneCount = (Integer) ReflectUtils.invokeMethod(
                tm, "getPhoneCount");
        return phoneCount == null ? 1 : phoneCount;
    }

    public static List<String> getDeviceIds(Context context) {
        List<String> deviceIds = new ArrayList<String>();
        int phoneCount = getPhoneCount(context);
        // Per slot the order is device id, then MEID, then IMEI. With two slots whose device id
        // equals their IMEI, the list holds the two device ids plus any distinct MEIDs.
        for (int ix = 0; ix < phoneCount; ++ix) {
            String deviceId = getDeviceIdAt(ix, context);
            if (!StringUtils.isEmpty(deviceId)) {
                deviceIds.add(deviceId);
            }

            String meid = getMeidAt(ix, context);
            // Only the MEID and the IMEI are checked against entries already added.
            if (!StringUtils.isEmpty(meid) && !deviceIds.contains(meid)) {
                deviceIds.add(meid);
            }

            String imei = getImeiAt(ix, context);
            if (!StringUtils.isEmpty(imei) && !deviceIds.contains(imei)) {
                deviceIds.add(imei);
            }
        }
        return deviceIds;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        try {
            // getSubscriberId needs READ_PHONE_STATE; without it the SecurityException is
            // swallowed and "" is returned.
            return StringUtils.emptyIfNull(telephonyManager.getSubscriberId());
        } catch (SecurityException e) {
        }
        return "";
    }

    public static String getDeviceIdAt(int slotId, Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reflective call that passes the slot index; a null result becomes "".
        String deviceId = (String) ReflectUtils.invokeMethod(telephonyManager, "getDeviceId", slotId);
        return StringUtils.emptyIfNull(deviceId);
    }

    public static String getImeiAt(int slotId, Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = (String) ReflectUtils.invokeMethod(telephonyManager, "getImei", slotId);
        return StringUtils.emptyIfNull(imei);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        try {
            return StringUtils.emptyIfNull(telephonyManager.getDeviceId());
        } catch (SecurityException e) {
        }
        return "";
    }

    public static String getMeidAt(int slotId, Context context) {
        // getMeid(int) exists only from API 26, so older versions return "" without calling it.
        if (Build.VERSION.SDK_INT < 26) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }

        try {
            return StringUtils.emptyIfNull(telephonyManager.getMeid(slotId));
        } catch (SecurityException e) {
        }
        return "";
    }
}
