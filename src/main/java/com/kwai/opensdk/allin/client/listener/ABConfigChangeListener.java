/*
 * The callback receives the keys of the configuration entries that changed.
 */
package com.kwai.opensdk.allin.client.listener;

import java.util.List;

/**
 * 配置项变更监听器
 */
public interface ABConfigChangeListener {

    void onConfigChanged(List<String> configKeys);
}
