package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UpgradePauseTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = StubServer.start();
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 64 << 20));
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void pauseStopsTheDownloadAndRunsTheHeldLoginAndResumeDoesNotRunItAgain() throws Exception {
        Activity game = Upgrades.startGame(1L << 30);
        Upgrades.Recorder recorder = Upgrades.listen();
        Upgrades.check(stub);
        AtomicInteger logins = new AtomicInteger();
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);
        AllInApkUpgradeClient.startUpgradeDownload(game);
        Upgrades.idleUntil(() -> recorder.calls.toString().contains("onProgress"));

        AllInApkUpgradeClient.pauseUpgrade(game);
        assertEquals(1, logins.get());
        recorder.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onStart", recorder.calls.get(recorder.calls.size() - 1));
        assertFalse(recorder.calls.contains("onDownloaded 2"));

        AllInApkUpgradeClient.resumeUpgrade(game);
        assertEquals(1, logins.get());
        AllInApkUpgradeClient.startUpgradeDownload(game);
        Upgrades.idleUntil(() -> recorder.calls.contains("onDownloaded 2"));
        // the resumed file passes the checks
        AllInApkUpgradeClient.installUpgrade(game);
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
    }
}
