/*
 * Callback contract for process-level events: base context attachment, configuration changes,
 * creation, and delivery of the created Application.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {

    void onAttachBaseContext(Context base);


    void onConfigurationChanged(Configuration newConfig);


    void onCreate();

    void onApplicationCreate(Application application);
}
