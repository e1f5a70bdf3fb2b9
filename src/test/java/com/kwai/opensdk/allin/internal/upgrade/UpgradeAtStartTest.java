/*
 * Drives the whole upgrade flow the SDK runs by itself when the game starts, against one stub
 * server that serves a published version 2 APK. The class setup builds the APK, publishes it and
 * points the SDK at the stub through the allin.server.url system property before any test runs;
 * teardown stops the stub and clears the property. The test then walks the dialogs in order: the
 * tip with the release notes, a click that brings up the progress dialog, the install intent once
 * the download ends, and the install tip left on screen.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwai.opensdk.allin.TestGameApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UpgradeAtStartTest {
    private static StubServer stub;
    private static byte[] apk;
    private static String url;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = StubServer.start();
        // 32 << 20 is 32 MiB (33,554,432 bytes) of padding stored inside the APK.
        apk = Upgrades.apk(Upgrades.PKG, 32 << 20);
        // The returned url is the APK's full address on the stub; the last assertion cuts its path
        // out to find the recorded request.
        url = stub.files().publishVersion(Upgrades.PKG, 2, "2.0", "bug fixes", false, apk);
        // Set before the test so the game's own start-up check already talks to the stub.
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void newerVersionAtStartIsOfferedThenDownloadedAndInstalled() throws Exception {
        // 1L << 30 gives the device 1 GiB of free storage, well above the 32 MiB APK.
        Activity game = Upgrades.startGame(1L << 30);
        // Idles the main looper until the start-up check has shown its tip dialog.
        Upgrades.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("bug fixes", Upgrades.text(tip, "tip_tv"));
        assertEquals(View.VISIBLE, Upgrades.view(tip, "close_btn").getVisibility());

        // Clicking the tip's bottom button starts the download, after which the newest dialog is
        // the progress one.
        Upgrades.view(tip, "bottom_tv").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = Upgrades.view(progress, "progress_bar");
        // The watcher is added before any further idling so every later change of the percentage
        // label is captured in order; TextView text only changes on the main thread, which the
        // test thread drives.
        final List<String> texts = new ArrayList<>();
        ((TextView) Upgrades.view(progress, "progress_tv")).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        // Before any idling the label already ends with 0%.
        assertTrue(Upgrades.text(progress, "progress_tv").endsWith("0%"));
        // The download is over once the game has an activity start pending, the install intent.
        Upgrades.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        int last = 0;
        for (String text : texts) {
            // Stripping every non-digit turns a label ending in 45% into 45, as long as it holds
            // no other digits.
            int percent = Integer.parseInt(text.replaceAll("\\D", ""));
            // Percentages never go backward and never exceed 100.
            assertTrue(text, percent >= last && percent <= 100);
            last = percent;
        }
        // At least one change must have been seen, and the bar's final progress must equal the
        // last label value.
        assertTrue(texts.toString(), !texts.isEmpty() && bar.getProgress() == last);

        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.kwai.opensdk.fileprovider", install.getData().getAuthority());
        // Besides viewing the APK through a content URI of the SDK's file provider, the intent
        // grants read access to that URI, so the installer can open a file owned by the game.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the app's content resolver shows the downloaded file is
        // byte for byte the published APK.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        Dialog installTip = ShadowDialog.getLatestDialog();
        assertTrue(installTip.isShowing());
        assertEquals(game.getString(com.kwai.opensdk.R.string.allin_install_tip_message), Upgrades.text(installTip, "tip_tv"));
        // The stub recorded a request for the APK's path, made by dropping the stub's base url
        // from the full url.
        assertNotNull(stub.lastRequest(url.substring(stub.url().length())));
    }
}
