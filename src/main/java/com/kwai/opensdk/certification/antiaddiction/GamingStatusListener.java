package com.kwai.opensdk.certification.antiaddiction;

import com.kwai.opensdk.certification.AddictionInfo;

/**
 * AntiAddictionManager.updateStatus calls these methods. When the handler is off, that runs on the
 * timer thread. A saved non-NORMAL status can be replayed once on the first check.
 */
public interface GamingStatusListener {

    /**
     * 防沉迷状态变化回调
     *
     * @param status 防沉迷状态
     *               NORMAL 正常状态，可以游戏
     *               SINGLE_WARN 单次游戏时长达到提醒阈值，弹窗告知用户，此状态时游戏可以继续游戏
     *               SINGLE_FORCE 单次游戏时长达到上限，游戏必须让用户强制下线
     *               TOTAL_FORCE 达到当天累积游戏总时长，游戏必须让用户强制下线
     *               OFFLINE 游戏必须让用户强制下线并阻止用户在一段时间内继续游戏
     */
    void onStatusChange(String status, AddictionInfo info);

    /**
     * @return 是否需要防沉迷系统
     */
    boolean needAntiAddiction();

    /**
     * 用户强制登出
     */
    void logout();

    /**
     * @return 用户是否正在游戏中
     */
    boolean userIsPlayGaming();

}
