/*
 * When run, passes the stored errorCode with the fixed message "error" to the current pay
 * listener, if one is set.
 */
package com.kwai.opensdk.allin.internal.server;

import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;

class PayErrorRunnable implements Runnable {
    int errorCode;

    @Override
    public void run() {
        AllInPayListener listener = PayPlugin.getInstance().getPayListener();
        if (listener != null) {
            listener.onPayFailed(errorCode, "error");
        }
    }
}
