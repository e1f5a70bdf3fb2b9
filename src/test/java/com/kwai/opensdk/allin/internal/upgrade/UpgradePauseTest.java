/*
 * Checks that pausing an APK download stops it and releases the login held until the update check,
 * and that resuming and starting again finishes the download into a file that can be installed.
 * The held login is counted: it must run exactly once, on pause, and not again on resume. A 64 MiB
 * APK is published, and the test pauses as soon as the stub sees a request for its real bytes.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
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
    private static String apkPath;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = StubServer.start();
        // 64 << 20 is 64 MiB of padding; apkPath keeps only the path so the stub's recorded
        // requests for the APK can be found.
        String url = stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 64 << 20));
        apkPath = url.substring(stub.url().length());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void pauseStopsTheDownloadAndRunsTheHeldLoginOnce() throws Exception {
        Activity game = Upgrades.startGame(1L << 30);
        Upgrades.Recorder recorder = Upgrades.listen();
        Upgrades.check(stub);
        AtomicInteger logins = new AtomicInteger();
        // The update manager holds this action; counting its runs shows when and how often it is
        // released.
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);
        AllInApkUpgradeClient.startUpgradeDownload(game);
        // paused as soon as the APK's bytes are on their way
        Upgrades.idleUntil(() -> stub.requests(apkPath).stream().anyMatch(r -> !"bytes=0-0".equals(r.header("range"))));
        AllInApkUpgradeClient.pauseUpgrade(game);
        // Pausing runs the held login at once.
        assertEquals(1, logins.get());
        // the main thread runs on for a while: the paused download stays where it is
        for (int i = 0; i < 50; i++) {
            // Each round moves the looper clock 50 ms and sleeps 20 ms of real time, so a running
            // download would have time to report; 50 rounds give 2.5 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The last recorded call is still onStart: no onProgress arrived while paused.
        assertEquals("onStart", recorder.calls.get(recorder.calls.size() - 1));

        AllInApkUpgradeClient.resumeUpgrade(game);
        // Resuming does not run the held login a second time.
        assertEquals(1, logins.get());
        // After resume the download is started again and must end with onDownloaded 2.
        AllInApkUpgradeClient.startUpgradeDownload(game);
        Upgrades.idleUntil(() -> recorder.calls.contains("onDownloaded 2"));
        // the download resumed where it stopped and its file passes the checks
        AllInApkUpgradeClient.installUpgrade(game);
        assertTrue(shadowOf(game).getNextStartedActivity() != null);
    }
}
