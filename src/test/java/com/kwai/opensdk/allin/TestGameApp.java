package com.kwai.opensdk.allin;

import android.content.Context;

import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import java.util.HashMap;
import java.util.Map;

/** The game's part in tests: its config, given before the SDK starts. */
public class TestGameApp extends AllInApplication {
    /** Nothing listens here, so every request the SDK makes by itself fails at once. */
    public static final String CLOSED_SERVER = "http://127.0.0.1:9";
    private static boolean sdkStarted;

    @Override
    public void attachBaseContext(Context base) {
        // Android's runtime always has a default crash handler, which the SDK's crash handler
        // chains to; the JVM under Robolectric has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        }
        if (System.getProperty("allin.server.url") == null) {
            System.setProperty("allin.server.url", CLOSED_SERVER);
        }
        Map<String, String> config = new HashMap<>();
        config.put("kwai_app_id", "test_app_id");
        AllInSDKClient.setGameConfig(config);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // A device creates the Application once per process, Robolectric once per test: the SDK
        // is started by the first one only.
        if (!sdkStarted) {
            sdkStarted = true;
            super.onCreate();
        }
    }
}
