/*
 * Callbacks a host implements to give the SDK its feature switches, device id, JS bridge and HTTP
 * proxies, and to receive adult-check results and statistics events.
 */
package com.kwai.opensdk.common.globalconfig;

import java.util.Map;

public interface GlobalConfigListener {
    boolean isCertForce();

    boolean needAntiAddiction();

    boolean needFollowing();

    boolean isCertRequired();

    boolean isTestEnv();

    String getDeviceId();

    void onGetAdultResult(int result);

    JSBridgeProxy getJsBridgeProxy();

    HttpProxy getHttpProxy();


    void onStatistics(String eventName, Map<String, String> params);
}
