/*
 * Declares the two bind outcomes: success, or failure with a numeric code and a message.
 */
package com.kwai.opensdk;

/**
 * Bind results. KwaiAPIFactory holds instances in the static list returned by getBindListeners.
 */
public interface IBindListener {
    void onSuccess();

    void onFail(int code, String msg);
}
