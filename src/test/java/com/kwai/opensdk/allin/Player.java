/*
 * Player steps shared by the allin tests: waitUntil polls a condition every 20 ms for up to 15 s
 * and fails with "timed out", and login signs a user in through AllInServer and then waits for the
 * game id.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.server.AllInServer;

import java.util.concurrent.Callable;

/**
 * The player's steps the tests share. Login plays the channel: it hands its user to AllInServer as
 * the channel does after its own sign-in; for a platform other than "ks" the framework then signs
 * in at the game service (the stand-in), takes the game id and fires the login event.
 */
public final class Player {

    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Unlike TestChannel.await, this never idles the main looper; it only sleeps and checks
        // again.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in as user and returns the game id the game service issued. */
    public static String login(String user) throws Exception {
        // The user goes into the uid field of a JSON string; the platform "example" is not "ks",
        // so the framework goes on to sign in at the game service.
        AllInServer.getInstance().login("example", "{\"uid\":\"" + user + "\"}", false);
        // The game id is empty until that sign-in completes, so a non-empty id marks the login as
        // done.
        waitUntil(() -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));
        return AllInSDKClient.getGameId();
    }
}
