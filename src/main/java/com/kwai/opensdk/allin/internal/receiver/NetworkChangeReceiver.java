/*
 * Forwards every connectivity broadcast it receives, context and intent unchanged, to
 * TaskDispatchManager.onConnectivityChanged, and does no work of its own.
 */
package com.kwai.opensdk.allin.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;

/**
 * Registered in code by TaskDispatchManager.registerNetworkReceiver for connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDispatchManager.onConnectivityChanged(context, intent);
    }
}
