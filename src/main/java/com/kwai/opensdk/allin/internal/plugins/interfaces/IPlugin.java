/*
 * Declares a plugin hook that receives the Application in init and has a separate start call.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

public interface IPlugin {

    void init(Application application);


    void start();
}
