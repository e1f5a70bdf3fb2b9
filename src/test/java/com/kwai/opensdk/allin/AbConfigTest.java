/*
 * Checks that after login the A/B config client fetches its values and reports the changed keys to
 * its listener. The class-wide StubServer turns the abtest option on and serves a new_shop entry.
 * The listener is set before waiting for the client to be enabled, so the first change cannot be
 * missed; the test then logs in, waits up to 15 s for a change list and checks the fetch carried
 * the player's game id and token.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;

import com.kwai.opensdk.allin.client.ABConfigClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class AbConfigTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("abtest_enable", true);
        stub.framework().setAbConfig("new_shop", true, 2);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void aChangedValueReachesTheChangeListenerAfterLogin() throws Exception {
        BlockingQueue<List<String>> changes = new LinkedBlockingQueue<>();
        ABConfigClient.getInstance().setChangeListener(changes::add);
        // The framework's options load in the background, so the test waits for the client to be
        // enabled before logging in.
        Player.waitUntil(() -> ABConfigClient.getInstance().isEnabled());

        String gameId = Player.login("player-1");
        // The list prints as [new_shop]; a timed-out poll gives null, which prints as "null" and
        // fails the comparison.
        assertEquals("[new_shop]", String.valueOf(changes.poll(15, TimeUnit.SECONDS)));
        StubServer.Recorded fetch = stub.lastRequest("/game/abtest/client_conf/all");
        assertEquals(gameId, fetch.param("game_id"));
        // The token must be the one the stub issued for this game id, showing the fetch used the
        // signed-in account.
        assertEquals(stub.framework().account(gameId).getString("game_token"), fetch.param("game_token"));
    }
}
