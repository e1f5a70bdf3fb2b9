package com.example.game;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.AppForegroundTracker;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's Application as a device runs it, for what Robolectric leaves out: the runtime's
 * default crash handler, the content providers of the manifest (created before onCreate), a network
 * with its type name (Robolectric's default has none), and one Application per process (Robolectric
 * makes one per test; only the first starts the SDK).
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
        // Wi-Fi, with the type name the SDK's login reads
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        if (started) {
            // A later test's Application, with fresh storage: the SDK's process-wide registrations
            // carry over to it, and the start's jobs run again
            registerActivityLifecycleCallbacks(AppForegroundStatusManager.getInstance());
            TaskDispatchManager.registerNetworkReceiver(this);
            TaskDispatchManager.dispatchStartup();
            // the channel's: foreground tracking (no activity started yet, as in a new process),
            // certification context and network receiver
            ReflectionHelpers.setField(AppForegroundTracker.getInstance(), "startedCount", 0);
            registerActivityLifecycleCallbacks(AppForegroundTracker.getInstance());
            CertificationManager.init(this, CertificationManager.appId, CertificationManager.sdkVersion);
            CertificationManager.registerNetworkReceiver(this);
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
