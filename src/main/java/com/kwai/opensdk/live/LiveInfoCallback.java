/*
 * Receives the LiveInfo produced by a live permission grant, which may be null.
 */
package com.kwai.opensdk.live;

public interface LiveInfoCallback {
    void onLiveInfo(LiveInfo liveInfo);
}
