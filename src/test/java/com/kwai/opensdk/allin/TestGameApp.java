/*
 * Base application for the Robolectric tests: it gives the SDK a server URL through a system
 * property before the device base class attaches. It also offers the tests a polling wait for work
 * the SDK does on other threads.
 */
package com.kwai.opensdk.allin;

import android.content.Context;

import com.example.game.RobolectricDevice;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** The example game on a device; with no server set, every request fails at once. */
public class TestGameApp extends RobolectricDevice {
    /** Nothing listens here. */
    public static final String CLOSED_SERVER = "http://127.0.0.1:9";

    @Override
    public void attachBaseContext(Context base) {
        // A URL a test class set beforehand wins; otherwise requests go to the closed address.
        if (System.getProperty("allin.server.url") == null) {
            System.setProperty("allin.server.url", CLOSED_SERVER);
        }
        super.attachBaseContext(base);
    }

    /** Waits (15 s at most) for what the SDK does on its own threads. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms; the deadline is checked only after a false result, so a condition
        // that is already true returns at once, and exceptions thrown by done propagate to the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
