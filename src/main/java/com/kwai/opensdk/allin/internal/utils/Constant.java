/*
 * Public static flags choose between test and production hosts, and every getter rebuilds its URL
 * from them on each call, so changing a flag affects URLs built afterwards but not strings already
 * held. openTestEnv drives the game and app bases and the feedback center, allinTestEnv the order
 * URL, and pushTestEnv the push URL; any of the five test flags switches the monitor URL. Most
 * URLs end in "?" so that callers can append query parameters directly.
 */
package com.kwai.opensdk.allin.internal.utils;

import com.kwai.opensdk.allin.internal.GlobalData;

public class Constant {
    public static boolean allinTestEnv = false;
    public static boolean gamecloudTestEnv = false;
    public static boolean logEnabled = false;
    public static boolean monitorTestEnv = false;
    public static boolean offlineMode = false;
    public static boolean openTestEnv = false;
    public static boolean pushTestEnv = false;
    public static boolean sandboxMode = false;

    public static String getAllinOrderUrl() {
        StringBuilder sb = new StringBuilder();
        // Across these getters, test hosts use plain http and production hosts use https.
        sb.append(allinTestEnv ? "http://order-test.example/" : "https://order.example/");
        sb.append("api/order?");
        return sb.toString();
    }

    private static String getOpenGameBaseUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(openTestEnv ? "http://open-test.example" : "https://open.example");
        sb.append("/game/");
        return sb.toString();
    }

    private static String getOpenAppBaseUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(openTestEnv ? "http://open-test.example" : "https://open.example");
        sb.append("/app/");
        return sb.toString();
    }

    public static String getLoginUrl() {
        return getOpenGameBaseUrl() + "login?";
    }

    public static String getUploadUrl() {
        return getOpenGameBaseUrl() + "upload?";
    }

    public static String getChannelVersionUrl() {
        return getOpenAppBaseUrl() + "channel/version?";
    }

    public static String getAbTestUrl() {
        return getOpenGameBaseUrl() + "abtest/client_conf/all?";
    }

    public static String getOptionsUrl() {
        return getOpenGameBaseUrl() + "options?";
    }

    public static String getUserStatusUrl() {
        return getOpenGameBaseUrl() + "user-status?";
    }

    public static String getLogUrl() {
        return getOpenGameBaseUrl() + "log?";
    }

    public static String getFeedbackHasNewUrl() {
        return getOpenGameBaseUrl() + "feedback/has-new?";
    }

    // Any test flag routes monitoring to the internal host.
    public static String getMonitorUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append((gamecloudTestEnv || openTestEnv || allinTestEnv || pushTestEnv || monitorTestEnv) ? "http://10.60.255.16:8015" : "https://gamecloud.example");
        sb.append("/rest/gamecloud/gw/monitor");
        return sb.toString();
    }

    /**
     * path is appended with no separator or encoding, so "register" yields a URL ending in
     * /game/push/register.
     */
    public static String getPushUrl(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(pushTestEnv ? "http://open-test.example" : "https://open.example");
        sb.append("/game/push/");
        sb.append(path);
        return sb.toString();
    }

    public static String getUserCenterUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(getOpenGameBaseUrl());
        sb.append("web/app/user/center?hasChange=");
        // The developer config value is appended as text; if getProperty returns null,
        // StringBuilder writes the word null.
        sb.append(GlobalData.getDeveloperConfig().getProperty("kwai_tourist_allow"));
        return sb.toString();
    }

    public static String getFeedbackCenterUrl() {
        return openTestEnv ? "http://feedback-test.example/feedback/center" : "https://feedback.example/feedback/center";
    }

    /**
     * Unlike most getters here, the two ad URLs have no trailing "?".
     */
    public static String getAdActiveUrl() {
        return getOpenAppBaseUrl() + "ad/active";
    }

    public static String getAdPayUrl() {
        return getOpenAppBaseUrl() + "ad/action/pay";
    }
}
