/*
 * Its single callback pairs the new AddictionStatus with an AddictionInfo; the method's own note
 * says when it fires.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.enums.AddictionStatus;
import com.kwai.opensdk.allin.client.model.AddictionInfo;

public interface AllinAddictedStatusListener {
    /**
     * status变化时会回调，如：未防沉迷状态切换为总时长防沉迷时会回调。
     * 游戏内多次游玩，status不变时不会回调
     */
    void onAddictionStatusChanged(AddictionStatus status, AddictionInfo info);
}
