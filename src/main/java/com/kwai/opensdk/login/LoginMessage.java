/*
 * Holds a login result: an error code, a message, a command, an optional GameToken and a
 * switch-account flag. It moves between the SDK and the host's handler activity as intent extras.
 * writeToIntent and fromBundle use the same keys for the token fields and the switch flag, so a
 * written message can be rebuilt from the received extras.
 */
package com.kwai.opensdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.data.GameToken;

public class LoginMessage extends BaseResponse {
    private GameToken token;
    private boolean switchAccount;

    public LoginMessage() {

    }

    public LoginMessage(Bundle bundle) {
        fromBundle(bundle);
    }

    public void writeToIntent(Intent intent) {
        // The command is put directly on the intent as its own extra, apart from the bundle of
        // result fields.
        intent.putExtra("kwai_command", getCommand());
        Bundle b = new Bundle();
        b.putInt("kwai_response_error_code", getErrorCode());
        b.putString("kwai_response_error_msg", getErrorMsg());
        // A null token writes no token keys. The reader then finds all three strings empty and
        // builds no token.
        if (token != null) {
            b.putString("game_id", token.getGameId());
            b.putString("game_token", token.getGameToken());
            b.putString("token_sign", token.getTokenSign());
            b.putBoolean("isTourist", token.isTourist());
            b.putBoolean("isStandAlone", token.isStandalone());
            b.putBoolean("loginByRefreshToken", token.isLoginByRefreshToken());
        }
        b.putBoolean("switch_account", switchAccount);

        intent.putExtras(b);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        String gameToken = bundle.getString("game_token");
        String tokenSign = bundle.getString("token_sign");
        String gameID = bundle.getString("game_id");
        boolean isTourist = bundle.getBoolean("isTourist");
        boolean isStandAlone = bundle.getBoolean("isStandAlone");
        boolean loginByRefreshToken = bundle.getBoolean("loginByRefreshToken");
        switchAccount = bundle.getBoolean("switch_account");

        // A token is built when any one of the three strings is non-empty. For example, only
        // game_id "g" gives a token with null gameToken and tokenSign. Missing booleans read as
        // false.
        if (!TextUtils.isEmpty(gameID) || !TextUtils.isEmpty(gameToken) || !TextUtils.isEmpty(tokenSign)) {
            token = new GameToken(gameID, gameToken, tokenSign, isTourist, isStandAlone, loginByRefreshToken);
        }
    }

    public void setToken(GameToken token) {
        this.token = token;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public GameToken getToken() {
        return token;
    }

    public boolean isSuccess() {
        return getErrorCode() == 1;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }
}
