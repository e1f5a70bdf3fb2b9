/*
 * Init outcome callbacks, plus a boolean query, shouldRetry, that the implementer answers.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInInitListener {

    void onFailed(int code, String message);

    void onSuccess(String msg);

    boolean shouldRetry();

}
