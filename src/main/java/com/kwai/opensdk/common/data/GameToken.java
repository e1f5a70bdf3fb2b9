/*
 * Holds a game login token with its game id, signature and three flags. It is built either from
 * explicit values or by parsing the JSON that toJson writes, using the same key names in both
 * directions.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.common.util.LogUtil;

import org.json.JSONObject;

public class GameToken {

    private String gameId;
    private String gameToken;
    private String tokenSign;
    private boolean tourist;
    private boolean standalone;
    private boolean loginByRefreshToken;


    /**
     * Parses the JSON form, where absent keys give empty strings and false. Unparsable input is
     * logged and leaves every field at its default of null or false.
     */
    public GameToken(String info) {
        try {
            JSONObject json = new JSONObject(info);
            gameId = json.optString("gameId");
            gameToken = json.optString("gameToken");
            tokenSign = json.optString("tokenSign");
            tourist = json.optBoolean("tourist");
            standalone = json.optBoolean("standalone");
            loginByRefreshToken = json.optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            LogUtil.error("GameToken", "GameToken parse " + e.getMessage());
        }
    }

    /**
     * Shorthand for the six-argument constructor, with loginByRefreshToken set to false.
     */
    public GameToken(String gameId, String gameToken, String tokenSign, boolean tourist, boolean standalone) {
        this(gameId, gameToken, tokenSign, tourist, standalone, false);
    }

    public GameToken(String gameId, String gameToken, String tokenSign, boolean tourist, boolean standalone, boolean loginByRefreshToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.tokenSign = tokenSign;
        this.tourist = tourist;
        this.standalone = standalone;
        this.loginByRefreshToken = loginByRefreshToken;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public void setLoginByRefreshToken(boolean loginByRefreshToken) {
        this.loginByRefreshToken = loginByRefreshToken;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setTokenSign(String tokenSign) {
        this.tokenSign = tokenSign;
    }

    public String getTokenSign() {
        return tokenSign;
    }

    public boolean isTourist() {
        return tourist;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public boolean isLoginByRefreshToken() {
        return loginByRefreshToken;
    }

    /**
     * JSONObject.put drops a key whose value is null, so a null string field comes back from the
     * parsing constructor as an empty string. Returns an empty string if serialization throws.
     */
    public String toJson() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("gameId", gameId);
            jobj.put("gameToken", gameToken);
            jobj.put("tokenSign", tokenSign);
            jobj.put("tourist", tourist);
            jobj.put("loginByRefreshToken", loginByRefreshToken);
            jobj.put("standalone", standalone);
            return jobj.toString();
        } catch (Exception e) {
            LogUtil.error("GameToken", " toJson error " + e.getMessage());
            return "";
        }
    }
}
