/*
 * Chooses server hosts by environment. When GlobalConfig reports the test environment, the base
 * and real-name URLs switch to staging hosts, while the open API host stays fixed.
 */
package com.kwai.opensdk.common;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

public class ServerUrls {
    private static String testRealNameUrl = "http://identity-staging.example/realName/identification";
    private static String realNameUrl = "https://identity.service.example/realName/identification";

    /**
     * The user centre page is on this host, so it is one the web pages' JS bridge and cookies
     * trust (https, under .videoapp.example or .mediashare.example).
     */
    public static String getBaseUrl() {
        if (GlobalConfig.isTestEnv()) {
            return "http://api-staging.example";
        } else {
            return "https://api.videoapp.example";
        }
    }

    public static String getOpenUrl() {
        return "https://api.service.example";
    }

    /**
     * Chosen on each call, so an environment switch applies to the next request.
     */
    public static String getRealNameUrl() {
        if (GlobalConfig.isTestEnv()) {
            return testRealNameUrl;
        } else {
            return realNameUrl;
        }
    }
}
