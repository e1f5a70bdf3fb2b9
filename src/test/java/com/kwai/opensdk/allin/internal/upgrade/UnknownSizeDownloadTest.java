/*
 * Checks an APK download whose size is unknown: the offer carries no file_size and the response
 * has no length. The download must still end in onDownloaded, and the progress calls must pass
 * Upgrades.assertPercentages. The offer is published once in startServers and found by the check
 * inside the test.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UnknownSizeDownloadTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = StubServer.start();
        // no file_size in the offer, and the APK comes without a length
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 8 << 20), false);
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void downloadOfUnknownSizeCompletesWithoutBogusPercentages() throws Exception {
        // 1 GiB free, so the space check cannot stop the download.
        Activity game = Upgrades.startGame(1L << 30);
        Upgrades.Recorder recorder = Upgrades.listen();
        Upgrades.check(stub);
        AllInApkUpgradeClient.startUpgradeDownload(game);
        // The loopers are driven until the download completes, because the callbacks are delivered
        // through them.
        Upgrades.idleUntil(() -> recorder.calls.contains("onDownloaded 2"));
        List<String> calls = recorder.calls;
        // The found version comes first, then the start of the download, before any progress.
        assertEquals("[onVersionFound 2, onStart]", calls.subList(0, 2).toString());
        assertEquals("onDownloaded 2", calls.get(calls.size() - 1));
        // percentages only once the downloader learned the total (at its end)
        Upgrades.assertPercentages(calls);
    }
}
