/*
 * Starts the game's Application under Robolectric the way a device would. attachBaseContext puts
 * in a crash handler and then the SDK config. onCreate sets up a Wi-Fi network each time; the
 * first instance creates the manifest's providers and starts the SDK, while later instances only
 * re-register the SDK's process-wide parts with themselves. startService and
 * startForegroundService post each start to the main looper, creating a service once and reusing
 * it. The static fields tie these calls together across instances.
 */
package com.example.game;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.AppForegroundTracker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's Application as a device runs it, for what Robolectric leaves out: the runtime's
 * default crash handler, the content providers of the manifest (created before onCreate), a network
 * with its type name (Robolectric's default has none), the services the app starts (Robolectric only
 * records the start), and one Application per process (Robolectric makes one per test; only the
 * first starts the SDK).
 */
public class RobolectricDevice extends GameApplication {
    /**
     * False until the first onCreate; every later instance sees true and takes the re-registration
     * path.
     */
    private static boolean started;
    /**
     * Service class name to its controller, so each service class is created once and later starts
     * reuse it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last startId handed out; shared by all services, so the first start anywhere gets 1, the
     * next 2.
     */
    private static int starts;

    @Override
    public void attachBaseContext(Context base) {
        // Only when none is set, so a handler that is already there is left in place; the one put
        // in prints the stack trace.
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
        // newInstance takes no type name, so the private field is written directly and getTypeName
        // returns "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Done before the started check, so the first and every later Application report a
        // connected Wi-Fi network.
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
            // Re-inits with the appId and sdkVersion the manager already holds in its static
            // fields, so only the context changes.
            CertificationManager.init(this, CertificationManager.appId, CertificationManager.sdkVersion);
            CertificationManager.registerNetworkReceiver(this);
            // Returns before super.onCreate, so the SDK's own start runs once per process.
            return;
        }
        // Set before the provider loop, so later instances take the branch above even if the loop
        // throws.
        started = true;
        try {
            // Each provider is built through its public no-arg constructor, attached (which runs
            // its onCreate) and registered under its authority, so resolver lookups reach it
            // before the SDK starts.
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                provider.attachInfo(this, info);
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        } catch (Exception e) {
            // A missing class, a missing constructor or a failed lookup becomes unchecked, so the
            // Application start fails at once.
            throw new IllegalStateException(e);
        }
        // The SDK start runs after the providers are in place.
        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent service) {
        // The base call only records the start; runService then runs it, and the recorded name is
        // still returned.
        ComponentName name = super.startService(service);
        runService(service);
        return name;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // Same as startService: record, then run later on the main looper.
        ComponentName name = super.startForegroundService(service);
        runService(service);
        return name;
    }

    /** As a device does, later on the main thread: creates the service once, then hands it the start. */
    private static void runService(final Intent intent) {
        // Posted, so the service runs when the main looper takes the task and not inside the
        // caller's start call.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Only explicit intents work here: the class name comes from the component, which must
            // be set.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // create() runs the service's onCreate exactly once; the controller is kept
                    // below so later starts skip it.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // withIntent swaps in this start's intent; flags are 0 and the startId counts up
            // across all starts, e.g. 1, 2, 3.
            service.withIntent(intent).startCommand(0, ++starts);
        });
    }
}
