/*
 * Checks that once a player logs in, the framework asks the stub whether feedback has a new reply
 * and hands true to the feedback listener. The stub enables feedback and reports a new reply for
 * the whole class. The listener is added and feedback switched on before login so the answer
 * cannot arrive unheard.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class FeedbackStatusTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("feedback_enable", true);
        stub.framework().setFeedbackHasNew(true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void aNewReplyReachesTheFeedbackListenerAfterLogin() throws Exception {
        BlockingQueue<Boolean> replies = new LinkedBlockingQueue<>();
        AllInFeedBackClient.addListener(replies::add);
        AllInFeedBackClient.setFeedBackEnabled(true);

        Player.login("player-1");
        // poll waits up to 15 s and gives null on timeout, which fails against Boolean.TRUE; the
        // status request must also carry the example app id.
        assertEquals(Boolean.TRUE, replies.poll(15, TimeUnit.SECONDS));
        assertEquals("example_app_id", stub.lastRequest("/game/feedback/has-new").param("app_id"));
    }
}
