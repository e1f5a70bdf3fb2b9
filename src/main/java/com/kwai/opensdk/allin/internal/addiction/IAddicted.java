/*
 * Declares the anti-addiction operations: reading AddictionInfo, allowing or blocking UI with a
 * status listener, reporting offline and tip events, and toggling a debug mode with a float-view
 * tips value.
 */
package com.kwai.opensdk.allin.internal.addiction;

import com.kwai.opensdk.allin.client.listener.AllinAddictedStatusListener;
import com.kwai.opensdk.allin.client.model.AddictionInfo;

/**
 * Anti-addiction calls of the channel plugin, reached through
 * PluginsManager.getPlugin(IAddicted.class).
 */
public interface IAddicted {

    AddictionInfo getAddictionInfo();

    void setCanShowUI(boolean canShowUI, AllinAddictedStatusListener listener);

    void onGameOffline();

    void onGameShowTip();

    void enableDebugMode(boolean enabled, int floatViewTips);
}
