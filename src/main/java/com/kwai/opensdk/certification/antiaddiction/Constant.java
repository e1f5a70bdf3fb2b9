/*
 * Derives every threshold from limitMinutes. With the default of 60, a limit unit is 3,600,000 ms,
 * the rest 900,000 ms and the save interval 300,000 ms.
 */
package com.kwai.opensdk.certification.antiaddiction;

public class Constant {

    // 计时基数，默认 60，可通过 AntiAddictionManager.applyConfig 修改
    public static int limitMinutes = 60;

    public static int getLimitMinutes() {
        return limitMinutes;
    }

    public static int getLimitMillis() {
        return getLimitMinutes() * 60000;
    }

    public static int getOfflineThreshold() {
        return getLimitMinutes() * 15000;
    }

    public static int getSaveInterval() {
        return getLimitMinutes() * 5000;
    }

}
