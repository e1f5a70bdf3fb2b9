/*
 * Forwards every received broadcast to the AntiAddictionManager singleton, which acts only when
 * anti-addiction is enabled.
 */
package com.kwai.opensdk.certification.antiaddiction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AntiAddictionManager.getInstance().onNetworkChange(context, intent);
    }
}
