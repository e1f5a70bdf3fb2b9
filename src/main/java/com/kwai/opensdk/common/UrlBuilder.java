/*
 * Builds SDK page and callback URLs as plain strings on top of the ServerUrls hosts.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.net.Uri;

public class UrlBuilder {

    public static String getUserCenterUrl(int reportMode) {
        // For example, report mode 2 gives the base URL followed by
        // /web/app/user/center?hasChange=2.
        return ServerUrls.getBaseUrl() + "/web/app/user/center" + "?hasChange=" + reportMode;
    }

    public static String getLoginResultUri(Context context) {
        return context.getPackageName() + "://login/result";
    }


    /**
     * 获取跳转url
     */
    public static String getRedirectUrl(String appId, String gameId, String gameToken, String redirectUri) {
        // Each value is percent-encoded with Uri.encode, so a redirect URI containing ? and &
        // stays a single parameter.
        return ServerUrls.getBaseUrl() + "/game/redirect" +
                "?app_id=" + Uri.encode(appId) +
                "&game_id=" + Uri.encode(gameId) +
                "&game_token=" + Uri.encode(gameToken) +
                "&redirect_uri=" + Uri.encode(redirectUri);
    }


    public static String getAuthorizeUrl(String appId, String responseType, String state, String scope, Context context) {
        // Unlike getRedirectUrl, values are appended without encoding, so they must already be
        // URL-safe. The redirect URI is the package-name login result scheme that
        // KwaiWebViewActivity watches for.
        return ServerUrls.getOpenUrl() + "/oauth2/authorize"
                + "?app_id=" + appId
                + "&response_type=" + responseType
                + "&state=" + state
                + "&scope=" + scope
                + "&redirect_uri=" + getLoginResultUri(context);
    }

    /**
     * Custom-scheme URL that KwaiWebViewActivity intercepts under request 1003 to open the login
     * screen; getBindUri below plays the same role for the bind screen.
     */
    public static String getLoginUri(){
        return "com.kwai.game.sdk://login";
    }

    public static String getBindUri(){
        return "com.kwai.game.sdk://bind";
    }
}
