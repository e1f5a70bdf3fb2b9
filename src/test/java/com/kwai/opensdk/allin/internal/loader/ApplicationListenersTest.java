/*
 * Checks that the listeners named in the manifest's metadata receive the application callbacks.
 * GameApplicationListener.calls collects one string per call, and each count is 2 because the two
 * metadata entries each name a listener that gets the attach, create and configuration-change
 * callbacks.
 */
package com.kwai.opensdk.allin.internal.loader;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.example.game.GameApplicationListener;
import com.kwai.opensdk.allin.TestGameApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class ApplicationListenersTest {

    @Test
    public void listenersNamedInTheManifestGetTheApplicationCallbacks() {
        // Application_SDK and Application_GAME each name one listener.
        assertEquals(2, Collections.frequency(GameApplicationListener.calls, "onAttachBaseContext"));
        assertEquals(2, Collections.frequency(GameApplicationListener.calls, "onApplicationCreate TestGameApp"));

        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape is orientation value 2, which is why the recorded string ends in 2.
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);
        assertEquals(2, Collections.frequency(GameApplicationListener.calls, "onConfigurationChanged 2"));
    }
}
