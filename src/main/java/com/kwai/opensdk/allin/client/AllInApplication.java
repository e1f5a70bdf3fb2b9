/*
 * Application subclass that forwards each lifecycle callback to AllInSDKClient, always after the
 * framework's own implementation has run.
 */
package com.kwai.opensdk.allin.client;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class AllInApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AllInSDKClient.attachApplication(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so the SDK gets the base context before attachApplication is
        // called.
        AllInSDKClient.attachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AllInSDKClient.onConfigChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on production devices, so cleanup reached only from
        // here will not run there.
        AllInSDKClient.onTerminate();
    }
}
