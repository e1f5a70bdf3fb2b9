/*
 * Stores SDK login and play-control state in Android SharedPreferences across four files. appId +
 * "_open_sdk" holds tokens, and appId + "_open_sdk_store" holds per-user values under keys built
 * as a fixed prefix plus userId. "open_sdk_store_common" holds the server time, and "all_in_sdk"
 * holds the device id. Each save writes its keys through one editor and commits synchronously, and
 * each getter reads with a default. Most methods return a default or do nothing when context is
 * null. Because the file name includes appId, the same userId under another appId sees separate
 * values.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.GameToken;

public final class SharedPrefsUtil {

    /**
     * Both values go through one editor and one commit, so they are written as a pair. Unlike most
     * methods here, this one does not check context for null.
     */
    public static void saveOtherToken(Context context, String appId, String otherToken, String otherS) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("other_token", otherToken);
        editor.putString("other_s", otherS);
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved under "other_token".
     */
    public static String getOtherToken(Context context, String appId) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);
        return sharedPreferences.getString("other_token", null);
    }

    /**
     * A null or empty token is skipped, so a blank value never overwrites a stored one. Note that
     * appId is the last parameter here but the second one in getRefreshToken.
     */
    public static void saveRefreshToken(Context context, String refreshToken, String appId) {
        if (context == null || TextUtils.isEmpty(refreshToken)) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("refreshToken", refreshToken);
        editor.commit();
    }

    public static String getRefreshToken(Context context, String appId) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);

        String refreshToken = sharedPreferences.getString("refreshToken", null);
        // An empty stored string is turned into null, so callers only need to test for null.
        if (!TextUtils.isEmpty(refreshToken)) {
            return refreshToken;
        }
        return null;
    }

    /**
     * Stores the string from gameToken.toJson under "gameToken". A null token is ignored, so this
     * method cannot remove a saved token; clearSdkData removes it along with the rest of the file.
     */
    public static void saveGameToken(Context context, GameToken gameToken, String appId) {
        if (context == null || gameToken == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("gameToken", gameToken.toJson());
        editor.commit();
    }


    public static GameToken getGameToken(Context context, String appId) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);

        String gameTokenStr = sharedPreferences.getString("gameToken", null);
        // A missing or empty value returns null; otherwise the stored string is handed to
        // GameToken's string constructor.
        if (!TextUtils.isEmpty(gameTokenStr)) {
            return new GameToken(gameTokenStr);
        } else {
            return null;
        }
    }

    /**
     * The server time lives in a file without appId, so every appId reads the same value. The
     * result is "" both when context is null and when nothing is saved.
     */
    public static String getServerTime(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("open_sdk_store_common", Context.MODE_PRIVATE);
        return sharedPreferences.getString("servert_time", "");
    }

    /**
     * Passing null as serverTime makes putString remove the key, after which getServerTime returns
     * "".
     */
    public static void saveServerTime(Context context, String serverTime) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("open_sdk_store_common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("servert_time", serverTime);
        editor.commit();
    }

    /**
     * Only ever writes true, under a key such as "realNameRegister42" for userId "42".
     * clearSdkData does not touch this file, so the flag survives it.
     */
    public static void saveRealNameRegister(Context context, String userId, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("realNameRegister" + userId, true);
        editor.commit();
    }

    public static boolean isRealNameRegistered(Context context, String userId, String appId) {
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("realNameRegister" + userId, false);
    }

    public static void saveIsAdults(Context context, String userId, boolean isAdults, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAdults" + userId, isAdults);
        editor.commit();
    }

    public static boolean isAdults(Context context, String userId, String appId) {
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("isAdults" + userId, false);
    }

    /**
     * contains tells a never-saved flag apart from a stored false, which isAdults cannot do
     * because its default is also false.
     */
    public static boolean hasAdultsFlag(Context context, String userId, String appId) {
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);

        return sharedPreferences.contains("isAdults" + userId);
    }


    /**
     * Wipes every key in appId + "_open_sdk", which holds the tokens. The "_open_sdk_store"
     * values, the server time and the device id are left in place. There is no null check, so a
     * null context throws NullPointerException.
     */
    public static void clearSdkData(Context context, String appId) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }


    /**
     * The time is stored as a long under "relaxTime" + userId. getRelaxTime reads 0 when it is
     * unset or when context is null.
     */
    public static void saveRelaxTime(Context context, String userId, long time, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("relaxTime" + userId, time);
        editor.commit();
    }

    public static long getRelaxTime(Context context, String userId, String appId) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("relaxTime" + userId, 0L);
    }

    /**
     * Stored as a long under "restTime" + userId, separately from the relax time. getRestTime
     * reads 0 when it is unset.
     */
    public static void saveRestTime(Context context, String userId, long restTime, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("restTime" + userId, restTime);
        editor.commit();
    }

    public static long getRestTime(Context context, String userId, String appId) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);

        return sharedPreferences.getLong("restTime" + userId, 0L);
    }

    /**
     * Game time is kept as a string, not a long like the relax and rest times, under
     * "userGameTime" + userId.
     */
    public static void saveUserGameTime(Context context, String userId, String time, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userGameTime" + userId, time);
        editor.commit();
    }

    public static String getUserGameTime(Context context, String userId, String appId) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        String userGameTime = sharedPreferences.getString("userGameTime" + userId, null);
        // An absent or empty value becomes "", the same result as a null context, so callers never
        // get null from this getter.
        if (!TextUtils.isEmpty(userGameTime)) {
            return userGameTime;
        }
        return "";
    }

    public static void saveGameShow(Context context, String userId, boolean isShow, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("gameShow" + userId, isShow);
        editor.commit();
    }

    /**
     * The default is true: a null context or a missing key counts as shown, unlike the boolean
     * getters above, which default to false.
     */
    public static boolean isGameShow(Context context, String userId, String appId) {
        if (context == null) {
            return true;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("gameShow" + userId, true);
    }

    public static void saveLastStatus(Context context, String userId, String lastStatus, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastStatus" + userId, lastStatus);
        editor.commit();
    }

    /**
     * A null context gives null, but an unset key gives "", so callers must handle both.
     */
    public static String getLastStatus(Context context, String userId, String appId) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        return sharedPreferences.getString("lastStatus" + userId, "");
    }

    /**
     * Returns null when the key is unset.
     */
    public static String getGameShowLastTime(Context context, String userId, String appId) {
        // A null context also gives null, the same as an unset key.
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        return sharedPreferences.getString("gameShowLastTime" + userId, null);
    }

    /**
     * Passing null as time removes the key, so getGameShowLastTime returns null again afterwards.
     */
    public static void saveGameShowLastTime(Context context, String userId, String time, String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(appId + "_open_sdk_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("gameShowLastTime" + userId, time);
        editor.commit();
    }

    /**
     * The device id goes into the appId-independent "all_in_sdk" file, so clearSdkData keeps it.
     * Context is not checked for null.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DeviceId", deviceId);
        editor.commit();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        // Returns null when no device id has been saved.
        return sharedPreferences.getString("DeviceId", null);
    }
}
