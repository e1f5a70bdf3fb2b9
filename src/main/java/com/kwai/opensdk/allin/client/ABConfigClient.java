/*
 * Holds one eagerly created instance through which callers ask whether A/B testing is on and store
 * a single listener for configuration changes.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.ABConfigChangeListener;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;

public class ABConfigClient {

    private ABConfigChangeListener changeListener;

    private static ABConfigClient INSTANCE = new ABConfigClient();

    private ABConfigClient() {

    }

    public static ABConfigClient getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        // The flag is read from ConfigManager on every call rather than cached, so it follows
        // whatever ConfigManager reports now.
        return ConfigManager.isAbTestEnabled();
    }

    public ABConfigChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ABConfigChangeListener changeListener) {
        this.changeListener = changeListener;
    }


}
