/*
 * Empty implementation of the Activity lifecycle contract: every method body does nothing, so a
 * subclass overrides only the callbacks it needs.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public class ActivityLifeCycleListenerImpl implements ActivityLifeCycleListener {

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    /**
     * onRestart, onActivityResult, onNewIntent and onConfigurationChanged are not in the
     * interface, so callers reach them only through a reference typed as this class or a subclass.
     */
    public void onRestart(Activity activity) {

    }


    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }


    public void onNewIntent(Activity activity, Intent intent) {

    }


    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }


    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }
}
