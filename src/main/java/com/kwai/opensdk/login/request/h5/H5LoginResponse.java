/*
 * Reads an H5 login result from the returned intent. The "result" extra is parsed as a URI whose
 * code, state and error_msg query parameters fill the fields. A null intent or empty result leaves
 * authCode and state null and the error message unset.
 */
package com.kwai.opensdk.login.request.h5;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;

public class H5LoginResponse extends BaseResponse {

    private String authCode;
    private String state;

    public H5LoginResponse(Intent data) {
        if (data != null){
            String result = data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)){
                Uri uri = Uri.parse(result);
                this.authCode = uri.getQueryParameter("code");
                this.state = uri.getQueryParameter("state");
                setErrorMsg(uri.getQueryParameter("error_msg"));
            }
        }
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getState() {
        return state;
    }


}
