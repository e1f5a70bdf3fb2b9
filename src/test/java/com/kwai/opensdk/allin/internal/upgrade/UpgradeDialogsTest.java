package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.kwai.opensdk.R;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

/** The default dialogs (no download here); a login is held by the update check while one shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UpgradeDialogsTest {
    private static StubServer stub;
    private final AtomicInteger logins = new AtomicInteger();
    // what UserPlugin.login hands to the update check (the ks login channel is not built here)
    private final Runnable login = logins::incrementAndGet;
    private byte[] apk;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Before
    public void freshDialogs() {
        UpdateManager.getInstance().setUpgradeListener(new DefaultUpgradeListener());
    }

    /** A newer version on the server, the game started, the startup check run, then a login. */
    private Dialog offer(boolean force, long freeBytes) throws Exception {
        apk = Upgrades.apk(Upgrades.PKG, 4096);
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", force, apk);
        Upgrades.startGame(freeBytes);
        Upgrades.check(stub);
        UpdateManager.getInstance().runAfterUpdateCheck(login);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginDuringOptionalUpgradeRunsOnceTheUserClosesTheTip() throws Exception {
        Dialog tip = offer(false, 1L << 30);
        assertTrue(tip.isShowing());
        assertEquals(0, logins.get());

        // the close icon has no listener: a tap on it is a click on the dialog's view
        ((View) Upgrades.view(tip, "close_btn").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        assertEquals(1, logins.get());
        // a later pause or resume of the upgrade does not log in again
        AllInApkUpgradeClient.pauseUpgrade(null);
        AllInApkUpgradeClient.resumeUpgrade(null);
        assertEquals(1, logins.get());
    }

    @Test
    public void notEnoughSpaceShowsTheSpaceDialogAndItsButtonRunsTheLoginOnce() throws Exception {
        Dialog space = offer(false, 0);
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_i_know), Upgrades.text(space, "bottom_tv"));
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_notenough, DataUtil.formatFileSize(apk.length)),
                Upgrades.text(space, "tip_tv"));

        Upgrades.view(space, "bottom_tv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(space.isShowing());
        assertEquals(1, logins.get());
    }

    @Test
    public void forcedUpgradeCannotBeClosedAndKeepsTheLogin() throws Exception {
        Dialog tip = offer(true, 1L << 30);
        assertEquals(View.GONE, Upgrades.view(tip, "close_btn").getVisibility());
        tip.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tip.isShowing());
        AllInApkUpgradeClient.pauseUpgrade(null);
        assertEquals(0, logins.get());
    }

    @Test
    public void forcedUpgradeWithoutSpaceQuitsTheGame() throws Exception {
        Dialog space = offer(true, 0);
        assertEquals(space.getContext().getString(R.string.allin_sdcard_space_i_know_quit), Upgrades.text(space, "bottom_tv"));
        Upgrades.view(space, "bottom_tv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, logins.get());
    }

    @Test
    public void initWithoutUpgradeShowsNothingAndLogsInAtOnce() throws Exception {
        stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "", false, Upgrades.apk(Upgrades.PKG, 4096));
        Upgrades.startGame(1L << 30);
        AllInSDKClient.init(new AllInInitListener() {
            public void onFailed(int code, String message) {}
            public void onSuccess(String msg) {}
            public boolean shouldRetry() { return false; }
        }, "cp", null);
        Upgrades.check(stub);
        UpdateManager.getInstance().runAfterUpdateCheck(login);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, logins.get());
    }
}
