/*
 * Checks that the framework's JSON POST helper, given no parameters, still sends a body of "{}"
 * rather than nothing. The allin.server.url property sends the helper's request to a local
 * StubServer, which keeps each request by path so the body can be read back after the call
 * returns.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.allin.TestGameApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** The channel SDK's requests through the framework's HTTP helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class HttpProxyImplTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        // Set once before any test so every host's requests land on the StubServer, keeping path;
        // cleared afterwards so other test classes see no redirect.
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void aJsonPostWithoutParamsSendsAnEmptyObject() throws Exception {
        // the stand-in has no such path: 404, so no answer
        assertNull(OkHttpManager.HttpProxyImpl.postJsonMap("https://open.example/no-params", null, null));
        assertEquals("{}", stub.lastRequest("/no-params").bodyText());
    }
}
