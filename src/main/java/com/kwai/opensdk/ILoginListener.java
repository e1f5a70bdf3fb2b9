/*
 * Declares three login outcomes: a token on success, a code and message on failure, and a new
 * token after an account switch.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

/**
 * Login results. KwaiAPIFactory holds instances in the static list returned by getLoginListeners;
 * every callback is posted to the main thread.
 */
public interface ILoginListener {
    void onSuccess(GameToken token);

    void onFail(int code, String msg);

    void onSwitchAccount(GameToken token);
}
