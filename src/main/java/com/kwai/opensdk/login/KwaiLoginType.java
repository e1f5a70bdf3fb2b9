/*
 * The declared order gives the ordinals APP 0 through REFRESH 4.
 */
package com.kwai.opensdk.login;

/**
 * 登录类型
 * The ordinal travels in the extra EXTRA_CODE_LOGIN_V2_TYPE (0..4), so the order must not change.
 */
public enum KwaiLoginType {
    APP,
    H5,
    VISITOR,
    STAND_ALONE,
    REFRESH
}
