/*
 * Checks that three triggers each make the SDK fetch the user status, the AB config and the
 * feedback status once more: a login, a connectivity broadcast, and the first activity of the
 * process coming to the foreground. The stub's abtest_enable and feedback_enable options and the
 * client's feedback switch are all on, so all three fetches happen. fetchedTimes counts the
 * requests the stub recorded for each path; those counts only grow during the test.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class TaskDispatchJobsTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("abtest_enable", true);
        stub.framework().setOption("feedback_enable", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /** Waits until the user status, the AB config and the feedback status were each fetched times times. */
    private static void fetchedTimes(int times) throws Exception {
        for (String path : new String[]{"/game/user-status", "/game/abtest/client_conf/all", "/game/feedback/has-new"}) {
            // Waits for at least times requests, then asserts exactly times, so a trigger that
            // fetched one path twice fails at its own count.
            Player.waitUntil(() -> stub.requests(path).size() >= times);
            assertEquals(path, times, stub.requests(path).size());
        }
    }

    @Test
    public void loginNetworkBackAndForegroundEachFetchTheGameState() throws Exception {
        AllInFeedBackClient.setFeedBackEnabled(true);
        String gameId = Player.login("player-1");
        fetchedTimes(1);
        assertEquals(gameId, stub.lastRequest("/game/abtest/client_conf/all").param("game_id"));

        // The broadcast reaches the SDK's receiver only after the main looper idles on the next
        // line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        fetchedTimes(2);

        // The first foreground of the process
        Robolectric.buildActivity(Activity.class).setup();
        fetchedTimes(3);
    }
}
