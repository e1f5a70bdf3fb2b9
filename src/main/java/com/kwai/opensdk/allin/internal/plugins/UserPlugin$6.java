package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

class UserPlugin$6 implements Runnable {
    final /* synthetic */ Activity val$activity;
    final /* synthetic */ UserPlugin val$plugin;

    UserPlugin$6(UserPlugin userPlugin, Activity activity) {
        this.val$plugin = userPlugin;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        // Hides the plugin's float for the given activity. userPlugin is read when this runs.
        this.val$plugin.userPlugin.hideFloat(this.val$activity);
    }
}
