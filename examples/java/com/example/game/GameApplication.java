/*
 * Builds a map of string settings (app id, market, tourist, debug, account-switch and float-view
 * flags) and hands it to AllInSDKClient.setGameConfig, then lets the base Application attach its
 * context.
 */
package com.example.game;

import android.content.Context;

import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's Application: gives the SDK its config before the SDK starts.
 */
public class GameApplication extends AllInApplication {

    @Override
    public void attachBaseContext(Context base) {
        Map<String, String> config = new HashMap<>();
        config.put("kwai_app_id", "example_app_id");
        config.put("publish_app_market", "ks");
        config.put("kwai_tourist_allow", "true");
        config.put("kwai_debug", "false");
        config.put("kwai_account_switch", "true");
        config.put("kwai_float_view_location", "2");
        AllInSDKClient.setGameConfig(config);
        // Runs only after setGameConfig, so the map is already handed over when the base class
        // attaches.
        super.attachBaseContext(base);
    }
}
