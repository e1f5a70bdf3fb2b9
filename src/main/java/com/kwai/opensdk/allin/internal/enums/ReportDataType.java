/*
 * Enumerates five game-progress report kinds, from choosing a server to leaving the game, each
 * bound to a fixed integer code from 1 to 5.
 */
package com.kwai.opensdk.allin.internal.enums;

public enum ReportDataType {
    /**
     * 选择游戏服务器
     */
    SELECT_GAME_SERVER(1),
    /**
     * 创建游戏角色
     */
    CREATE_GAME_ROLE(2),
    /**
     * 进入游戏
     */
    ENTER_GAME(3),
    /**
     * 角色升级
     */
    LEVEL_UPGRADE(4),
    /**
     * 角色退出
     */
    EXIT_GAME(5);

    private int code;

    ReportDataType(int code) {
        this.code = code;
    }
}
