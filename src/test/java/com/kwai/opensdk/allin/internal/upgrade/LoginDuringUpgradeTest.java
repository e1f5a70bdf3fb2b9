/*
 * Checks that UpdateManager holds a login behind an optional upgrade only when the upgrade is
 * turned on. After plain init, the login runs at once and no dialog appears. After
 * initWithUpgrade(true, ...), the tip dialog shows and the login waits until the user closes it,
 * then runs exactly once. Later pause and resume calls do not run it again. Version 2 is published
 * as optional, and the game starts with 1 GiB free.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

/** The ks login channel is not built here: the login is what UserPlugin.login hands to the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class LoginDuringUpgradeTest {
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
    public void loginWaitsForAnOptionalUpgradeOnlyWithItOnAndRunsOnceTheUserClosesIt() throws Exception {
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 0));
        Upgrades.startGame(1L << 30);
        AtomicInteger logins = new AtomicInteger();

        // init: the SDK's upgrade is off
        AllInSDKClient.init(Upgrades.QUIET, "example_cp_app_id", null);
        // The check runs against the stub even with the upgrade off, so the offer is known before
        // the login is handed in.
        Upgrades.check(stub);
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);
        assertNull(ShadowDialog.getLatestDialog());
        // The login ran during runAfterUpdateCheck itself, with no looper idled.
        assertEquals(1, logins.get());

        // The leading true turns the SDK's upgrade on, with the same listener and app id as
        // before.
        AllInSDKClient.initWithUpgrade(true, Upgrades.QUIET, "example_cp_app_id", null, null);
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Still one login: the new one is held while the tip shows.
        assertEquals(1, logins.get());

        // the close icon has no listener: a tap on it is a click on the dialog's view
        ((View) Upgrades.view(tip, "close_btn").getParent()).performClick();
        // Idling runs the dismissal and whatever it posts, including the held login.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        assertEquals(2, logins.get());
        // a later pause or resume of the upgrade does not log in again
        AllInApkUpgradeClient.pauseUpgrade(null);
        AllInApkUpgradeClient.resumeUpgrade(null);
        assertEquals(2, logins.get());
    }
}
