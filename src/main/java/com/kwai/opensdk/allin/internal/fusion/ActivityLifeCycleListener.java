/*
 * Callback contract that hands an Activity to each lifecycle stage from creation to destruction,
 * plus the outcome of a runtime permission request.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;

public interface ActivityLifeCycleListener {

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
