/*
 * Runs the start-up check against a stub whose published version changes before each check, with
 * the installed version code set to 3, and reads which listener call each check makes.
 * checkAgainst republishes, registers a fresh recorder and runs the check, so each result stands
 * alone apart from the version the SDK remembers from the checks before. An equal or lower code is
 * no update, a higher code for this package is one, and an offer for another package leaves the
 * previous result in place.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.allin.TestGameApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The startup check against the installed version (3 here), heard by the game's own listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class VersionCheckTest {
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

    private Upgrades.Recorder checkAgainst(String pkg, int versionCode) throws Exception {
        // Padding 0 leaves only the manifest in the APK, since nothing is downloaded here.
        stub.files().publishVersion(pkg, versionCode, "v" + versionCode, "", false, Upgrades.apk(Upgrades.PKG, 0));
        Upgrades.Recorder recorder = Upgrades.listen();
        Upgrades.check(stub);
        return recorder;
    }

    @Test
    public void sameVersionIsNoUpdateAndOnlyAHigherCodeForThisPackageIsOne() throws Exception {
        Upgrades.startGame(1L << 30);
        Upgrades.installedVersion(3);
        assertEquals("[onNoUpdate]", checkAgainst(Upgrades.PKG, 3).calls.toString());
        // A no-update result shows no dialog either.
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("[onNoUpdate]", checkAgainst(Upgrades.PKG, 2).calls.toString());
        assertEquals("[onVersionFound 4]", checkAgainst(Upgrades.PKG, 4).calls.toString());
        // another package's offer is not taken: the version known before stays
        assertEquals("[onVersionFound 4]", checkAgainst("com.other.game", 9).calls.toString());
        // After this check finds no update, the same offer for the other package reports
        // onNoUpdate, the result it now keeps.
        checkAgainst(Upgrades.PKG, 3);
        assertEquals("[onNoUpdate]", checkAgainst("com.other.game", 9).calls.toString());
        // one without a package is
        assertEquals("[onVersionFound 9]", checkAgainst("", 9).calls.toString());
    }
}
