package com.example.game;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The game's Application as a device runs it, for what Robolectric leaves out: the runtime's
 * default crash handler, the content providers of the manifest (created before onCreate), and one
 * Application per process (Robolectric makes one per test; only the first starts the SDK).
 */
public class RobolectricDevice extends GameApplication {
    private static boolean started;

    @Override
    public void attachBaseContext(Context base) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        if (started) {
            return;
        }
        started = true;
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                provider.attachInfo(this, info);
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
