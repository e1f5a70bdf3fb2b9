package com.kwai.opensdk.login.request.h5;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.SdkRequest;
import com.kwai.opensdk.common.UrlBuilder;

public class H5LoginRequest extends SdkRequest {

    private String appId;
    private String scope;
    private String state;
    private String loginTag = "kwai.h5.login";

    public H5LoginRequest(String appId, String scope, String state,String extraParams) {
        this.appId = appId;
        this.scope = scope;
        this.state = state;
        // A non-empty extraParams replaces the default command tag. Null or empty keeps
        // "kwai.h5.login".
        if (!TextUtils.isEmpty(extraParams)){
            loginTag = extraParams;
        }
    }

    @Override
    public String getCommand() {
        return loginTag;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        Context context = KwaiAPIFactory.getContext();
        // The SDK-wide app id goes first and this request's appId last.
        bundle.putString("extra_url", UrlBuilder.getAuthorizeUrl(KwaiAPIFactory.getAppId(), state, scope, appId, context));
        // Must stay 1000 to match the request code set on the H5 page.
        bundle.putInt("extra_request_code", 1000);
    }
}
