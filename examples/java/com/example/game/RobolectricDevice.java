package com.example.game;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's Application as a device runs it, for what Robolectric leaves out: the runtime's
 * default crash handler, the content providers of the manifest (created before onCreate), the
 * services the app starts (Robolectric only records the start), and one Application per process
 * (Robolectric makes one per test; only the first starts the SDK).
 */
public class RobolectricDevice extends GameApplication {
    private static boolean started;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int starts;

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

    @Override
    public ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        runService(service);
        return name;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        ComponentName name = super.startForegroundService(service);
        runService(service);
        return name;
    }

    /** As a device does, later on the main thread: creates the service once, then hands it the start. */
    private static void runService(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++starts);
        });
    }
}
