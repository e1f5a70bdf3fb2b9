/*
 * Checks that the channel version can be read from AllInSdkClient right after
 * AllInSDKClient.attachBaseContext. No @Config application is set here, so attachment is the only
 * SDK step that has run.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.AllInSdkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's Application does not start the SDK here: the test plays its first step only. */
@RunWith(RobolectricTestRunner.class)
public class KwaiSDKBeforeInitTest {

    @Test
    public void channelVersionCanBeReadBeforeTheChannelInit() {
        Application app = RuntimeEnvironment.getApplication();
        // Attached, so the plugins are loaded; KwaiSDK.initSDK runs only in the Application's onCreate
        AllInSDKClient.attachBaseContext(app, app);
        // The two client classes differ only in case: AllInSDKClient does the attaching, and
        // AllInSdkClient reports the version.
        assertEquals("1.3.6", AllInSdkClient.getVersion());
    }
}
