/*
 * Checks a forced upgrade. The tip dialog hides its close button and ignores back, and a held
 * login stays held even when the upgrade is paused. With no free space, the space dialog's button
 * kills the process instead of running the login. Version 2 is published as forced, the game
 * starts with 1 GiB free, and the update check runs against the stub before the login is handed
 * in.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.kwai.opensdk.R;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class ForcedUpgradeTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void forcedUpgradeCannotBeClosedKeepsTheLoginAndWithoutSpaceQuitsTheGame() throws Exception {
        // The true argument makes the offer forced.
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", true, Upgrades.apk(Upgrades.PKG, 4096));
        // 1L << 30 = 1073741824 bytes free, plenty for the 4096-size APK.
        Upgrades.startGame(1L << 30);
        Upgrades.check(stub);
        AtomicInteger logins = new AtomicInteger();
        // The login is handed to the update check and must not run while the forced dialog is up.
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);

        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, Upgrades.view(tip, "close_btn").getVisibility());
        tip.onBackPressed();
        // Idling runs anything the back press posted, so the isShowing check sees its full effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tip.isShowing());
        AllInApkUpgradeClient.pauseUpgrade(null);
        // Pausing the download does not release the held login either.
        assertEquals(0, logins.get());

        Upgrades.freeSpace(0);
        // With zero free space, a new check with no login shows the space dialog in its quit form.
        UpdateManager.getInstance().runAfterUpdateCheck(null);
        Dialog space = ShadowDialog.getLatestDialog();
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_i_know_quit), Upgrades.text(space, "bottom_tv"));
        Upgrades.view(space, "bottom_tv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button ends the process, and the earlier login never ran.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, logins.get());
    }
}
