/*
 * Checks what installUpgrade does with the APK kept at UpdateManager's download path. An APK that
 * does not match the offer's checksum, or that belongs to another package, is deleted with a toast
 * and no installer opens; a matching APK opens the installer. Each round publishes a higher
 * version so the check finds a new offer, then overwrites the download path with chosen bytes. A
 * final part checks what runAfterUpdateCheck reports while the kept APK matches and after it stops
 * matching.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

/** The checks on a downloaded APK before the installer is opened (the file is put in place here). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class InstallChecksTest {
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

    /** A version offered with one APK, found by the startup check, and onDisk kept as its download. */
    private File downloaded(int versionCode, byte[] offered, byte[] onDisk) throws Exception {
        // The version name is the code plus ".0", e.g. 3 gives "3.0". Running the check first
        // makes getApkFilePath point at this version's download.
        stub.files().publishVersion(Upgrades.PKG, versionCode, versionCode + ".0", "", false, offered);
        Upgrades.check(stub);
        File file = new File(UpdateManager.getInstance().getApkFilePath());
        Files.write(file.toPath(), onDisk);
        return file;
    }

    @Test
    public void installerOpensOnlyForAnApkMatchingTheChecksumAndThePackage() throws Exception {
        Activity game = Upgrades.startGame(1L << 30);
        Upgrades.Recorder recorder = Upgrades.listen();

        // The offered and on-disk APKs differ only in their second argument, so only the checksum
        // can reject this file.
        File file = downloaded(2, Upgrades.apk(Upgrades.PKG, 1), Upgrades.apk(Upgrades.PKG, 2));
        AllInApkUpgradeClient.installUpgrade(game);
        assertEquals("install cancel , apk checksum mismatch", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Offered and on-disk bytes are identical here, so the checksum passes and only the
        // package name can reject the file.
        byte[] other = Upgrades.apk("com.kwai.opensdx", 0);
        file = downloaded(3, other, other);
        AllInApkUpgradeClient.installUpgrade(game);
        assertEquals("install cancel ,apk illege", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertNull(shadowOf(game).getNextStartedActivity());

        byte[] apk = Upgrades.apk(Upgrades.PKG, 0);
        file = downloaded(4, apk, apk);
        AllInApkUpgradeClient.installUpgrade(game);
        // An activity was started, which is the installer opening.
        assertNotNull(shadowOf(game).getNextStartedActivity());
        // the kept APK is offered for install again, until it no longer matches
        recorder.calls.clear();
        UpdateManager.getInstance().runAfterUpdateCheck(null);
        // A kept matching APK is reported as already downloaded, with no new download.
        assertEquals("[onDownloaded 4]", recorder.calls.toString());
        // Different bytes no longer match the offer, so the next check reports the version as
        // found and deletes the file.
        Files.write(file.toPath(), Upgrades.apk(Upgrades.PKG, 1));
        recorder.calls.clear();
        UpdateManager.getInstance().runAfterUpdateCheck(null);
        assertEquals("[onVersionFound 4]", recorder.calls.toString());
        assertFalse(file.exists());
    }
}
