/*
 * Declares the two live-permission outcomes: success with a LiveInfo, or failure with a numeric
 * code and a message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * Live (broadcast) permission results. KwaiAPIFactory holds instances in the static list returned
 * by getLiveListeners.
 */
public interface ILiveListener {
    void onSuccess(LiveInfo info);

    void onFail(int code, String msg);
}
