/*
 * Each public method builds a key/value map with params, sends it through request, and turns the
 * JSONObject into the caller's type. request collapses an empty or malformed answer into null.
 * Callers therefore tell "no answer" (null) apart from "refused" (an object whose result is not
 * 1), except in refreshToken and getWelcomeMessage, which return null for both. On success, the
 * login calls and refreshToken also overwrite the saved refresh token under "kwai".
 */
package com.kwai.opensdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.bind.BindResult;
import com.kwai.opensdk.common.ServerUrls;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginMessage;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the game sign-in service at ServerUrls.getBaseUrl(). Every call blocks, so run it off
 * the main thread. The paths and keys below are the whole contract with the service: requests are
 * form posts (GET for the two queries) of the REQ_* fields, answers are JSON objects with
 * "result" (1 = success) and "error_msg", plus the RES_* fields of the operation. A call that gets
 * no readable answer returns null.
 */
public final class LoginService {

    private static final String TAG = "LoginService";

    public static final String PATH_REFRESH_TOKEN = "/game/token/refresh";
    public static final String PATH_VISITOR_LOGIN = "/game/login/visitor";
    public static final String PATH_CODE_LOGIN = "/game/login/code";
    public static final String PATH_LOGOUT = "/game/logout";
    public static final String PATH_BIND = "/game/bind";
    public static final String PATH_WELCOME = "/game/welcome";
    public static final String PATH_LIVE_INFO = "/game/live/info";
    public static final String PATH_LIVE_AUTHORIZE = "/game/live/authorize";

    public static final String REQ_APP_ID = "app_id";
    public static final String REQ_GAME_ID = "game_id";
    public static final String REQ_GAME_TOKEN = "game_token";
    public static final String REQ_REFRESH_TOKEN = "refresh_token";
    public static final String REQ_CODE = "code";
    public static final String REQ_DEVICE_ID = "device_id";
    public static final String REQ_STANDALONE = "standalone";
    public static final String REQ_IS_ANCHOR = "is_anchor";

    public static final String RES_RESULT = "result";
    public static final String RES_ERROR_MSG = "error_msg";
    public static final String RES_GAME_ID = "game_id";
    public static final String RES_GAME_TOKEN = "game_token";
    public static final String RES_TOKEN_SIGN = "token_sign";
    public static final String RES_REFRESH_TOKEN = "refresh_token";
    public static final String RES_USER_NAME = "user_name";
    public static final String RES_LIVE_TOKEN = "token";
    public static final String RES_ROOM_ID = "room_id";
    public static final String RES_NICKNAME = "nickname";
    public static final String RES_COVER_URL = "cover_url";
    public static final String RES_AVATAR_URL = "avatar_url";
    public static final String RES_URL = "url";

    private LoginService() {
    }

    /**
     * Renews the game token with the saved refresh token. Returns a token marked
     * loginByRefreshToken, or null when the service does not answer with success.
     */
    public static GameToken refreshToken(Context context, String appId, String gameId, String refreshToken,
                                         boolean tourist, boolean standalone) {
        JSONObject json = request(PATH_REFRESH_TOKEN, true,
                params(REQ_APP_ID, appId, REQ_GAME_ID, gameId, REQ_REFRESH_TOKEN, refreshToken));
        // A refusal and a missing answer both return null here, so the caller cannot tell them
        // apart.
        if (json == null || json.optInt(RES_RESULT) != 1) {
            return null;
        }
        // The token is saved before the GameToken is built. An absent refresh_token is saved as
        // "", because optString defaults to the empty string.
        SharedPrefsUtil.saveRefreshToken(context, json.optString(RES_REFRESH_TOKEN), "kwai");
        // gameId comes from the caller, not from the answer. The final true marks the token as
        // obtained by refresh.
        return new GameToken(gameId, json.optString(RES_GAME_TOKEN), json.optString(RES_TOKEN_SIGN),
                tourist, standalone, true);
    }

    /**
     * Visitor login, or stand-alone login when standAlone is true; the service keys the account to
     * the device id.
     */
    public static LoginMessage loginStandAlone(Context context, String appId, boolean standAlone) {
        // standalone goes on the wire as "true" or "false".
        JSONObject json = request(PATH_VISITOR_LOGIN, true,
                params(REQ_APP_ID, appId, REQ_DEVICE_ID, GlobalConfig.getDeviceId(context),
                        REQ_STANDALONE, String.valueOf(standAlone)));
        // tourist is the inverse of standAlone: a visitor login counts as tourist, while a
        // stand-alone login does not.
        return toLoginMessage(context, json, !standAlone, standAlone);
    }

    /**
     * Exchanges an auth code from the Kwai app or the H5 authorize page for a game token.
     */
    public static LoginMessage login(Context context, String appId, String code, boolean tourist, boolean standalone) {
        // Only the app id and the code are sent; tourist and standalone are attached locally to
        // the resulting token.
        JSONObject json = request(PATH_CODE_LOGIN, true, params(REQ_APP_ID, appId, REQ_CODE, code));
        return toLoginMessage(context, json, tourist, standalone);
    }

    /**
     * The answer is not read.
     */
    public static void logout(Context context, String appId, String gameId, String gameToken) {
        // The answer is discarded, so a failed logout leaves only request's log line.
        request(PATH_LOGOUT, true, params(REQ_APP_ID, appId, REQ_GAME_ID, gameId, REQ_GAME_TOKEN, gameToken));
    }

    /**
     * Binds the Kwai account of the auth code to the current game account.
     */
    public static BindResult bind(Context context, String appId, String code, String gameId, String gameToken) {
        JSONObject json = request(PATH_BIND, true,
                params(REQ_APP_ID, appId, REQ_CODE, code, REQ_GAME_ID, gameId, REQ_GAME_TOKEN, gameToken));
        // Returns null only when there is no answer. Otherwise the result is copied even on
        // refusal, so the caller sees the service's code and message.
        if (json == null) {
            return null;
        }
        BindResult result = new BindResult();
        result.setErrorCode(json.optInt(RES_RESULT));
        result.setErrorMsg(json.optString(RES_ERROR_MSG));
        return result;
    }

    /**
     * The user name to greet, or null when there is none.
     */
    public static String getWelcomeMessage(Context context, String appId, String gameId, String gameToken) {
        JSONObject json = request(PATH_WELCOME, false,
                params(REQ_APP_ID, appId, REQ_GAME_ID, gameId, REQ_GAME_TOKEN, gameToken));
        if (json == null || json.optInt(RES_RESULT) != 1) {
            return null;
        }
        // The null default makes an absent user_name return null instead of "".
        return json.optString(RES_USER_NAME, null);
    }

    /**
     * Asks whether live (anchor) or watch-live permission is already granted; code 1 means it is.
     */
    public static LiveInfo fetchLiveInfo(Context context, String appId, String gameId, String gameToken, boolean anchor) {
        // A GET query; anchor is sent as "true" or "false".
        JSONObject json = request(PATH_LIVE_INFO, false,
                params(REQ_APP_ID, appId, REQ_GAME_ID, gameId, REQ_GAME_TOKEN, gameToken,
                        REQ_IS_ANCHOR, String.valueOf(anchor)));
        return toLiveInfo(json);
    }

    /**
     * Grants live (anchor) or watch-live permission with an auth code.
     */
    public static LiveInfo getLiveInfo(Context context, String appId, String gameId, String gameToken, String code,
                                       boolean anchor) {
        // A form post; unlike fetchLiveInfo it also carries the auth code that grants the
        // permission.
        JSONObject json = request(PATH_LIVE_AUTHORIZE, true,
                params(REQ_APP_ID, appId, REQ_GAME_ID, gameId, REQ_GAME_TOKEN, gameToken, REQ_CODE, code,
                        REQ_IS_ANCHOR, String.valueOf(anchor)));
        return toLiveInfo(json);
    }

    /**
     * The service's message when there is one, otherwise a text naming the code.
     */
    public static String getErrorMessage(int code, String msg) {
        // For example, (5, "") gives "error code 5" and (5, "denied") gives "denied". A null msg
        // also counts as empty.
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return "error code " + code;
    }

    private static LoginMessage toLoginMessage(Context context, JSONObject json, boolean tourist, boolean standalone) {
        if (json == null) {
            return null;
        }
        LoginMessage message = new LoginMessage();
        message.setErrorCode(json.optInt(RES_RESULT));
        message.setErrorMsg(json.optString(RES_ERROR_MSG));
        // A token is set and the refresh token saved only on result 1. On any other result the
        // message carries just the code and the text.
        if (message.getErrorCode() == 1) {
            message.setToken(new GameToken(json.optString(RES_GAME_ID), json.optString(RES_GAME_TOKEN),
                    json.optString(RES_TOKEN_SIGN), tourist, standalone));
            SharedPrefsUtil.saveRefreshToken(context, json.optString(RES_REFRESH_TOKEN), "kwai");
        }
        return message;
    }

    /**
     * Every field is copied whatever the result, and absent keys become "". Callers must therefore
     * check the code before trusting token or url.
     */
    private static LiveInfo toLiveInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        LiveInfo info = new LiveInfo();
        info.setCode(json.optInt(RES_RESULT));
        info.setMessage(json.optString(RES_ERROR_MSG));
        info.setToken(json.optString(RES_LIVE_TOKEN));
        info.setRoomId(json.optString(RES_ROOM_ID));
        info.setNickname(json.optString(RES_NICKNAME));
        info.setCoverUrl(json.optString(RES_COVER_URL));
        info.setAvatarUrl(json.optString(RES_AVATAR_URL));
        info.setUrl(json.optString(RES_URL));
        return info;
    }

    /**
     * Pairs of key and value; a null value leaves its key out.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // The bound i + 1 < length drops a trailing key that has no value; for example,
        // ("a","1","b") gives {a=1}. A repeated key keeps its last non-null value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return params;
    }

    private static JSONObject request(String path, boolean post, Map<String, String> params) {
        String url = ServerUrls.getBaseUrl() + path;
        // post false sends the map through HttpUtil.get, which is used only by the welcome and
        // live-info queries.
        String response = post ? HttpUtil.postForm(url, params, null) : HttpUtil.get(url, params, null);
        // The path is logged so that a missing answer can be traced to its operation. A JSON array
        // or any other non-object text fails in the catch below.
        if (TextUtils.isEmpty(response)) {
            LogUtil.e(TAG, path + " no response");
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            LogUtil.e(TAG, path + " " + e.getMessage());
            return null;
        }
    }
}
