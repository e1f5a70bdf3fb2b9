/*
 * Runs the SDK inside an Application that Robolectric reports as the package's ":remote" process.
 * It then drives a login, a connectivity broadcast and an activity start, and checks two things:
 * the dispatcher queued no tasks, and the stub server saw only the login request. The stub server
 * is started once for the class. Its URL goes into the "allin.server.url" property, which is
 * cleared again after the class.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.kwai.opensdk.allin.Player;
import com.kwai.opensdk.allin.TestGameApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SecondaryProcessTest.RemoteProcessApp.class)
public class SecondaryProcessTest {
    private static StubServer stub;

    /** The game's Application started in its ":remote" process. */
    public static class RemoteProcessApp extends TestGameApp {
        @Override
        public void onCreate() {
            // The process list has to be in place before super.onCreate. The SDK's setup runs
            // there, and it must find the current pid named as the package plus ":remote" rather
            // than as the main process.
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                    new ActivityManager.RunningAppProcessInfo(getPackageName() + ":remote", Process.myPid(), null)));
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        // With the AB option on, an AB fetch would be made if any task ran, so the single recorded
        // request also shows that no AB task ran.
        stub.framework().setOption("abtest_enable", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void noTaskRunsOutsideTheMainProcess() throws Exception {
        Player.login("player-1");
        // Each trigger below would normally start background work: the network change, running
        // queued main-looper messages, and an activity reaching the resumed state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(Activity.class).setup();
        // The pause gives any background thread time to reach the stub before the requests are
        // counted. Without it, a late request could slip past the assertions.
        Thread.sleep(500);

        assertTrue(TaskDispatchManager.getTasks().isEmpty());
        // Only the sign-in itself: no options, AB, user-status or update request
        assertEquals(1, stub.requests().size());
        // The one request must be the sign-in's own path, not some other call that happened to be
        // the only one.
        assertEquals("/game/login", stub.requests().get(0).path);
    }
}
