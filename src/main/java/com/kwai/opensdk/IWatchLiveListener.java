package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * Receives either the live info or an error code and message.
 */
public interface IWatchLiveListener {
    void onLiveInfoReceived(LiveInfo info);

    void onWatchLiveError(int errCode, String errMsg);
}
