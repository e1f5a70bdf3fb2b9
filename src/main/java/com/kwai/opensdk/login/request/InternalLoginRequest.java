/*
 * Runs a stand-alone login on a background thread and hands the result to a page. requestLogin
 * queues work on AsyncTask's shared executor, which calls LoginService.loginStandAlone with the
 * SDK context and app id, passing true only for the STAND_ALONE type. The token is stored globally
 * only when the message has error code 1, and the message, possibly null, then goes to the page.
 */
package com.kwai.opensdk.login.request;

import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.common.SdkRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginMessage;

public class InternalLoginRequest extends SdkRequest {

    private KwaiLoginType loginType;

    public InternalLoginRequest(KwaiLoginType type) {
        this.loginType = type;
    }

    @Override
    public String getCommand() {
        return "game.internal.tourit.login";
    }

    public boolean requestLogin(final BaseActivityPage page) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LoginMessage message = LoginService.loginStandAlone(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), KwaiLoginType.STAND_ALONE.equals(InternalLoginRequest.this.loginType));
                if (!(message == null || message.getErrorCode() != 1)) {
                    KwaiAPIFactory.setGameToken(message.getToken());
                }
                if (page != null) {
                    page.onLogin(message);
                }
            }
        });
        // Returns true at once, before the background login has finished.
        return true;
    }
}
