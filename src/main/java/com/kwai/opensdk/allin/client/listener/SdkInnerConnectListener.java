/*
 * Login success delivers token, id, name and timestamp; canCallSuccessToCp returns a boolean the
 * implementer decides.
 */
package com.kwai.opensdk.allin.client.listener;

public interface SdkInnerConnectListener {
    void onLoginSuccess(String token, String id, String name, long timestamp);

    boolean canCallSuccessToCp();
}
