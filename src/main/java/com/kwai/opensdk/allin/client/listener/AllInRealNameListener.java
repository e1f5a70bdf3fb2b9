/*
 * Verification callbacks: failure with a code and message, a string result, or verified with no
 * data.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInRealNameListener {

    void onVerifyFailed(int errorCode, String errorMsg);

    void onVerifyResult(String result);

    void onVerified();

}
