/*
 * Reads the reply extras of an authorization out of a Bundle. The constructor calls fromBundle,
 * which first lets BaseResponse take the common error fields and then copies the four reply
 * strings, so the getters only hold values once construction is done. isSuccess checks the
 * inherited error code against 1.
 */
package com.kwai.opensdk.login.request.model;

import android.os.Bundle;

import com.kwai.opensdk.common.BaseResponse;

/**
 * Reply extras of the Kwai app authorization (kwai.login, kwai.internal.game.bind, kwai.live,
 * kwai.watchlive). Besides the common kwai_response_error_code / _msg / kwai_command, the reply
 * carries the auth code, the echoed request state and the app's tokens under the keys below.
 */
public class LoginIntentParams extends BaseResponse {

    public static final String KEY_CODE = "kwai_response_code";

    public static final String KEY_STATE = "kwai_response_state";

    public static final String KEY_ACCESS_TOKEN = "kwai_response_access_token";

    public static final String KEY_OTHER_TOKEN = "kwai_response_other_token";

    private String code;

    private String extraData;

    private String accessToken;

    private String otherToken;

    /**
     * The bundle must not be null, since fromBundle calls getString on it directly.
     */
    public LoginIntentParams(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Called first so that the error code read by isSuccess is already filled in before the
        // reply fields are copied.
        super.fromBundle(bundle);
        // Bundle.getString gives null for an absent key, so any of the four fields may be null,
        // for example on a failed reply that carries only an error code.
        code = bundle.getString(KEY_CODE);
        extraData = bundle.getString(KEY_STATE);
        accessToken = bundle.getString(KEY_ACCESS_TOKEN);
        otherToken = bundle.getString(KEY_OTHER_TOKEN);
    }

    /**
     * Error code 1 is the only success value.
     */
    public boolean isSuccess() {
        return getErrorCode() == 1;
    }

    /**
     * The auth code to exchange with the sign-in service.
     */
    public String getCode() {
        return code;
    }

    /**
     * The state sent as kwai_state, echoed back; for live requests a JSON with extra_game_id and
     * extra_game_token.
     */
    public String getExtraData() {
        return extraData;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOtherToken() {
        return otherToken;
    }
}
