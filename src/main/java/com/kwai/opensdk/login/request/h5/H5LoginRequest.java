/*
 * Supplies the data for an H5 login. fillBundle builds the authorize URL from the SDK app id and
 * context plus the stored response type, state and scope, and stores it under extra_url.
 * getCommand returns the tag fixed in the constructor.
 */
package com.kwai.opensdk.login.request.h5;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.SdkRequest;
import com.kwai.opensdk.common.UrlBuilder;

public class H5LoginRequest extends SdkRequest {

    private String scope;
    private String state;
    private String responseType;
    private String loginTag = "kwai.h5.login";

    public H5LoginRequest(String scope, String state, String responseType,String command) {
        this.scope = scope;
        this.state = state;
        this.responseType = responseType;
        // A non-empty command replaces the default command tag. Null or empty keeps
        // "kwai.h5.login".
        if (!TextUtils.isEmpty(command)){
            loginTag = command;
        }
    }

    @Override
    public String getCommand() {
        return loginTag;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        Context context = KwaiAPIFactory.getContext();
        bundle.putString("extra_url", UrlBuilder.getAuthorizeUrl(KwaiAPIFactory.getAppId(), responseType, state, scope, context));
        // 1000 matches the request code that KwaiLoginRequest sets on the H5 page.
        bundle.putInt("extra_request_code", 1000);
    }
}
