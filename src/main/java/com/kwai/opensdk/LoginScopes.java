/*
 * Builds comma-separated scope strings from the base user_info scope. The login scope adds
 * following when GlobalConfig.needFollowing() is true, giving "user_info,following". The live and
 * watch-live scopes always append their single extra scope.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

public class LoginScopes {

    // 授权请求的 state
    public static String loginState = "1234";

    // login 返回结果的 key
    public static String responseType = "code";

    /**
     * 描述 基础授权范围
     */
    private static String userInfoScope = "user_info";

    /**
     * 描述 登录权限
     */
    public static String getLoginScopes() {
        String result = userInfoScope;
        if (GlobalConfig.needFollowing()) {
            result += ",following";
        }
        return result;
    }

    /**
     * 描述 直播有关权限
     */
    public static String getLiveScopes() {
        return userInfoScope + ",live";
    }

    /**
     * 描述 观看直播需要的登录权限
     */
    public static String getWatchLiveScopes() {
        return userInfoScope + ",watch_live";
    }
}
