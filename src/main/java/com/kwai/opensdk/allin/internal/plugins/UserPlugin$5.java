package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

class UserPlugin$5 implements Runnable {
    final /* synthetic */ Activity val$activity;
    final /* synthetic */ UserPlugin val$plugin;

    UserPlugin$5(UserPlugin userPlugin, Activity activity) {
        this.val$plugin = userPlugin;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        // Shows the plugin's float for the given activity. userPlugin is read when this runs.
        this.val$plugin.userPlugin.showFloat(this.val$activity);
    }
}
