/*
 * Checks that once the game hands in its own upgrade listener, the SDK reports every step of check
 * and download to it and shows none of its dialogs. The test runs the check, the download and the
 * install itself, in that order, and reads the recorded calls after each step.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UpgradeListenerTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = StubServer.start();
        // The server property is not set here; Upgrades.check sets it just before the check the
        // test runs.
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 32 << 20));
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void gamesOwnListenerGetsEveryCallInsteadOfTheDialogs() throws Exception {
        Activity game = Upgrades.startGame(1L << 30);
        // Registered after startGame, so calls from the game's launch are not recorded; listen
        // also clears whatever the registration itself reported.
        Upgrades.Recorder recorder = Upgrades.listen();
        Upgrades.check(stub);
        // The check's only call is onVersionFound with code 2, the published version.
        assertEquals("[onVersionFound 2]", recorder.calls.toString());

        AllInApkUpgradeClient.startUpgradeDownload(game);
        Upgrades.idleUntil(() -> recorder.calls.contains("onDownloaded 2"));
        List<String> calls = recorder.calls;
        // The sequence is onVersionFound, onStart, then onProgress calls, ending with
        // onDownloaded; calls.get(2) being onProgress means at least one progress step came before
        // the end.
        assertEquals("onStart", calls.get(1));
        assertTrue(calls.get(2).startsWith("onProgress"));
        assertEquals("onDownloaded 2", calls.get(calls.size() - 1));
        Upgrades.assertPercentages(calls);
        // getShownDialogs counts every dialog shown so far, so none appeared at any point.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        AllInApkUpgradeClient.installUpgrade(game);
        // installUpgrade starts the install intent at once.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
    }
}
