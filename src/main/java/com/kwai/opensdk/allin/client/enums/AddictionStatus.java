/*
 * Anti-addiction states; toString returns the stored string, which matches each constant's name,
 * so TOTAL_FORCE prints "TOTAL_FORCE".
 */
package com.kwai.opensdk.allin.client.enums;

public enum AddictionStatus {

    NORMAL("NORMAL"), // 未达到提醒和防沉迷规则
    SINGLE_WARN("SINGLE_WARN"), // 达到单次游戏时长提醒
    SINGLE_FORCE("SINGLE_FORCE"), // 达到单次游戏时长强制
    TOTAL_WARN("TOTAL_WARN"), // 达到总游戏时长提醒
    TOTAL_FORCE("TOTAL_FORCE"), // 达到总游戏时长强制
    OFFLINE("OFFLINE"); // 达到防沉迷规则禁止游玩时段

    private final String value;

    AddictionStatus(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
