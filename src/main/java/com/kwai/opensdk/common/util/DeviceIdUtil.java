/*
 * Produces one device id and caches it in memory, in shared preferences and in a hidden directory
 * on external storage. getDeviceId tries its sources in order: memory, preferences, external
 * storage, a content provider, the Android ID and finally a generated random id. Whichever
 * succeeds is saved to preferences, and is also written to external storage when it did not come
 * from there.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

public final class DeviceIdUtil {

    private static final Pattern DEVICE_ID_PATTERN = Pattern.compile("^[0-9a-fA-F]{16}$");
    /**
     * Evaluated once, at class load, from the external storage root.
     */
    private static final String DEVICE_ID_DIR = Environment.getExternalStorageDirectory()
            + "/.AllInSdk/";

    /**
     * Returns a value in [0, max) on Lollipop and later; older releases scale a random double by
     * max - 1 and truncate it.
     */
    private static long randomLong(long max) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextLong(max);
        } else {
            double result = new Random().nextDouble() * (max - 1L);
            return (long) result;
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    private static String cachedDeviceId;

    /**
     * Once cachedDeviceId is non-null, later calls return it without touching any storage.
     */
    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }
        cachedDeviceId = SharedPrefsUtil.getDeviceId(context);
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }
        // Read device ID from sdcard.
        cachedDeviceId = SdcardUtil.readDeviceIdFromSdcard(context, DEVICE_ID_DIR);
        if (TextUtils.isEmpty(cachedDeviceId)) {
            // Read device ID from provider.
            cachedDeviceId = readDidFromProvider(context);
            if (TextUtils.isEmpty(cachedDeviceId)) {
                // Use Android ID instead.
                cachedDeviceId = getAndroidId(context);
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    // Generate a random device ID.
                    cachedDeviceId = generateFallbackId();
                    if (TextUtils.isEmpty(cachedDeviceId)) {
                        return cachedDeviceId;
                    }
                }
            }
            // Reached for ids from the provider, the Android ID or the generator; an id read from
            // external storage is not written back there.
            SdcardUtil.writeDeviceIdToSdcard(context, DEVICE_ID_DIR, cachedDeviceId);
        }
        SharedPrefsUtil.saveDeviceId(context, cachedDeviceId);
        return cachedDeviceId;
    }

    /**
     * Accepts exactly 16 hex digits, since the pattern is anchored at both ends. With
     * judgeSameDevice set, it also rejects the two fixed values listed inline, ignoring case.
     */
    private static boolean isValidId(String deviceId, boolean judgeSameDevice) {
        if (judgeSameDevice) {
            return !TextUtils.isEmpty(deviceId) && !"9774d56d682e549c".equalsIgnoreCase(deviceId)
                    && !"4875c392e78a487f".equalsIgnoreCase(deviceId) && DEVICE_ID_PATTERN.matcher(deviceId).find();
        } else {
            return !TextUtils.isEmpty(deviceId) && DEVICE_ID_PATTERN.matcher(deviceId).find();
        }
    }

    /**
     * Generates a random fallback device id.
     */
    private static String generateFallbackId() {
        String serialNo = Build.SERIAL;
        if (TextUtils.isEmpty(serialNo)) {
            serialNo = "NA";
        }
        try {
            // Adding 0x1000000000000000 to a value below 0x6FFFFFFFFFFFFFFF keeps the sum positive
            // and exactly 16 hex digits long; a random 0 gives ANDROID_1000000000000000_ followed
            // by the serial or NA.
            long longRand = 0x1000000000000000L + randomLong(0x6FFFFFFFFFFFFFFFL);
            return String.format("ANDROID_%1$s_%2$s", Long.toHexString(longRand), serialNo);
        } catch (Throwable e) {
            // If random generation throws, NA plus the current time in hex stands in for the
            // random part.
            String strRand = "NA" + Long.toHexString(System.currentTimeMillis());
            return String.format("ANDROID_%1$s_%2$s", strRand, serialNo);
        }
    }

    /**
     * Reads the device id from the authorization content provider.
     */
    private static String readDidFromProvider(Context context) {
        // Both AppInfoUtils checks must pass, or the provider is not queried at all.
        if (!AppInfoUtils.isAuthorized(context)) {
            return null;
        }
        if (AppInfoUtils.getVersionCode(context) <= 0) {
            return null;
        }
        String did = null;
        try {
            Uri uri = Uri.parse("content://com.yxcorp.gifshow.authorization.authProvider/data");
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"did"}, null, null, null);
            if (cursor != null) {
                try {
                    int index;
                    // Only the first row's did column is read. Any exception is swallowed and the
                    // method returns null, unless the column had already been read.
                    if (cursor.moveToNext()) {
                        index = cursor.getColumnIndex("did");
                        did = cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return did;
    }

    /**
     * Returns the prefixed Android ID, or null if it is not usable.
     */
    private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Validated with judgeSameDevice set; a valid id such as 0123456789abcdef becomes
        // ANDROID_0123456789abcdef.
        if (isValidId(androidId, true)) {
            return "ANDROID_" + androidId;
        }
        return null;
    }

}
