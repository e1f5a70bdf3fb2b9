/*
 * Checks the dialog shown when free space is smaller than the APK. Its text names the APK's
 * formatted size, and its button closes it and releases the login held by runAfterUpdateCheck
 * exactly once. A second test checks that a space dialog bound without a version still closes when
 * its button is clicked.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.kwai.opensdk.R;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.upgrade.dialog.SpaceNotEnoughDialog;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class SpaceDialogTest {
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
    public void notEnoughSpaceShowsTheSpaceDialogAndItsButtonRunsTheHeldLoginOnce() throws Exception {
        byte[] apk = Upgrades.apk(Upgrades.PKG, 4096);
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, apk);
        // One byte short of the APK's length, the smallest shortfall that should trigger the
        // dialog.
        Upgrades.startGame(apk.length - 1);
        Upgrades.check(stub);
        AtomicInteger logins = new AtomicInteger();
        // as UserPlugin.login hands its login to the update check
        UpdateManager.getInstance().runAfterUpdateCheck(logins::incrementAndGet);

        Dialog space = ShadowDialog.getLatestDialog();
        // The message formats the APK's byte length through DataUtil.formatFileSize, the same call
        // the assertion uses.
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_notenough, DataUtil.formatFileSize(apk.length)),
                Upgrades.text(space, "tip_tv"));
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_i_know), Upgrades.text(space, "bottom_tv"));
        // The login stays held while the dialog is up.
        assertEquals(0, logins.get());

        Upgrades.view(space, "bottom_tv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(space.isShowing());
        // Exactly one login, so the click released it once and no other path ran it.
        assertEquals(1, logins.get());
    }

    @Test
    public void theButtonOfADialogBoundWithoutAVersionClosesIt() {
        Activity game = Upgrades.startGame(1L << 30);
        // Bound with a null version and a DefaultUpgradeListener, the button must still close the
        // dialog.
        new SpaceNotEnoughDialog(game).bind(null, new DefaultUpgradeListener()).show();
        Dialog space = ShadowDialog.getLatestDialog();
        Upgrades.view(space, "bottom_tv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(space.isShowing());
    }
}
