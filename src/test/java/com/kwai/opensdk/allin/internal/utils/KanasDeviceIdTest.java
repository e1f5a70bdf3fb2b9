/*
 * Checks that the SDK's requests for the game options carry the device id held by the Kanas
 * library once the host has configured it. The stub is started and named through allin.server.url
 * before the test, so both the start-up jobs and the ConfigTask run here send their requests to it
 * and the stub records them. The header is looked for among all recorded option requests, since
 * ones sent before the config was given may lack it.
 */
package com.kwai.opensdk.allin.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kwai.kanas.Kanas;
import com.kwai.kanas.TestKanasConfig;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.task.ConfigTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class KanasDeviceIdTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void frameworkRequestsCarryTheDeviceIdOfKanas() throws Exception {
        // Kanas is there but the host has not given it a config yet
        assertNull(DataUtil.getKanasDeviceId());

        // "kd-42" is the device id the config hands out.
        Kanas.get().setConfig(new TestKanasConfig("kd-42", 1f));
        // Running the config job by hand after the config is set guarantees at least one options
        // request made with the id in place.
        new ConfigTask().onStartup();

        assertEquals("kd-42", DataUtil.getKanasDeviceId());
        List<String> sent = new ArrayList<>();
        for (StubServer.Recorded request : stub.requests("/game/options")) {
            // Collects the kanas-device-id header of every recorded options request, in the order
            // the stub saw them.
            sent.add(request.header("kanas-device-id"));
        }
        // the startup jobs fetch the options too, before or after the config was given
        assertTrue(sent.toString(), sent.contains("kd-42"));
    }
}
