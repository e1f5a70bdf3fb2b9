/*
 * Holds the scope, state and request type given at construction and writes them under
 * kwai_-prefixed keys, after the base class's own extras. The command returned by getCommand
 * defaults to kwai.login.
 */
package com.kwai.opensdk.login.request.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.SdkRequest;

/**
 * Extras of the Kwai app authorization request (VIEW kwai://authorization). The app echoes the
 * command back to <package>.kwai.KwaiHandlerActivity with its reply.
 */
public class AppLoginRequest extends SdkRequest {

    private String requestScope;

    private String state;

    private String requestType;

    private String command = "kwai.login";

    /**
     * A non-empty command (kwai.live, kwai.watchlive) replaces the default "kwai.login".
     */
    public AppLoginRequest(String requestScope, String state, String requestType, String command) {
        this.requestScope = requestScope;
        this.state = state;
        this.requestType = requestType;
        // Null and "" both keep the default, since TextUtils.isEmpty treats them alike.
        if (!TextUtils.isEmpty(command)) {
            this.command = command;
        }
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        // The base extras go in first, so a base key with one of these three names would be
        // overwritten here.
        super.fillBundle(bundle);
        bundle.putString("kwai_request_scope", requestScope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", requestType);
    }
}
