/*
 * When run, reports a login failure with the stored errorCode and errorMsg to the current user
 * listener, if one is set; both fields are assigned before running.
 */
package com.kwai.opensdk.allin.internal.server;

import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;

class UserErrorRunnable implements Runnable {
    int errorCode;
    String errorMsg;

    @Override
    public void run() {
        AllInUserListener listener = UserPlugin.getInstance().getUserListener();
        if (listener != null) {
            listener.onLoginFailed(errorCode, errorMsg);
        }
    }
}
