package com.kwai.opensdk.bind.request;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.bind.BindResult;
import com.kwai.opensdk.common.SdkRequest;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.ThreadUtil;

public class GameBindRequest extends SdkRequest {

    /**
     * Read from LoginScopes when the request object is created, so later changes to those values
     * do not reach an existing request.
     */
    private String requestScope = LoginScopes.getLoginScopes();

    private String state = LoginScopes.loginState;

    private String requestType = LoginScopes.responseType;

    @Override
    public String getCommand() {
        return "kwai.internal.game.bind";
    }

    @Override
    public void fillBundle(Bundle bundle) {
        // The base bundle is filled first, then the scope, state and request type keys are added
        // to it.
        super.fillBundle(bundle);
        bundle.putString("kwai_request_scope", requestScope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", requestType);
    }

    /**
     * Delivers the error on the caller's thread; from execute that is the background thread, and
     * onBindResult posts its handling to the UI thread.
     */
    public void sendError(BindActivity page, int errorCode, String msg) {
        BindResult result = new BindResult();
        result.setErrorCode(errorCode);
        result.setErrorMsg(msg);
        page.onBindResult(result);
    }

    public boolean execute(final BindActivity activity) {
        setCallingPackage(activity.getAppPackage());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The token check runs off the UI thread; only the intent launch is posted back to
                // it.
                if (KwaiAPIFactory.getGameToken() == null) {
                    sendError(activity, -1003, "no token");
                } else {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("kwai://authorization"));
                            Bundle bundle = new Bundle();
                            fillBundle(bundle);
                            intent.putExtras(bundle);
                            try {
                                if (activity != null && !activity.isActive()) {
                                    activity.startPageForResult(intent, 0);
                                } else {
                                    LogUtil.error(
                                            "GameBindKwaiRequest",
                                            "Please don't finish activity");
                                }
                            } catch (ActivityNotFoundException e) {
                                LogUtil.error("GameBindKwaiRequest",
                                        "Kwai activity not found");
                            }
                        }
                    });
                }
            }
        });
        // Returns true once the work is queued; outcomes reach the page later, not through this
        // value.
        return true;
    }
}
