/*
 * Shared helpers for the upgrade tests: they build an installable APK from the project's compiled
 * manifest, set up the emulated device (storage permission, free space, installed version code),
 * start the game activity, register a recording listener and run the main looper until a condition
 * holds. Tests call startGame first, then listen before check, so the recorder only sees calls
 * from the check they run. All state lives in the SDK and Robolectric's shadows; this class itself
 * holds only the init listener constant.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.task.UpdateTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** What the upgrade tests share: the APK they publish, the device's storage, waiting, dialogs. */
final class Upgrades {
    static final String PKG = "com.kwai.opensdk";

    /**
     * A valid APK of package pkg (same length as the app's): the binary manifest aapt wrote for this
     * project, with pkg in place of the app's package, and padding bytes stored beside it.
     */
    static byte[] apk(String pkg, int padding) throws Exception {
        byte[] manifest;
        // Reads the manifest out of target/resources.ap_, so the build must have packaged the
        // resources before these tests run.
        try (ZipFile ap = new ZipFile("target/resources.ap_")) {
            manifest = ap.getInputStream(ap.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // Matching whole string-pool entries, length and terminator included, replaces only exact
        // occurrences; "com.kwai.opensdk" has 16 characters, so its entry is 2 + 32 + 2 = 36
        // bytes. Because the copy is made in place, pkg must have as many characters as PKG; every
        // call here passes PKG itself.
        byte[] from = utf16(PKG);
        byte[] to = utf16(pkg);
        for (int i = 0; i + from.length <= manifest.length; i++) {
            // Each match is overwritten and the scan goes on, so every occurrence is replaced.
            if (Arrays.equals(Arrays.copyOfRange(manifest, i, i + from.length), from)) {
                System.arraycopy(to, 0, manifest, i, to.length);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The manifest entry uses the default deflate method; only the padding is stored.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest);
            zip.closeEntry();
            byte[] pad = new byte[padding];
            ZipEntry entry = new ZipEntry("assets/padding");
            // A STORED entry must carry its size and CRC before putNextEntry, which is why the CRC
            // of the padding buffer is computed first; storing keeps the APK at least padding
            // bytes long instead of compressing the padding away.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(padding);
            CRC32 crc = new CRC32();
            crc.update(pad);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(pad);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A string-pool entry: UTF-16 length, the characters, the terminating 0. */
    private static byte[] utf16(String s) {
        byte[] chars = s.getBytes(StandardCharsets.UTF_16LE);
        byte[] entry = new byte[chars.length + 4];
        // Only the low byte of the count is written, which holds any length below 256; the high
        // byte and the two terminator bytes stay 0.
        entry[0] = (byte) s.length();
        System.arraycopy(chars, 0, entry, 2, chars.length);
        return entry;
    }

    /** The game: it turns the SDK's upgrade on (with the SDK's own dialogs) when it starts. */
    public static class Game extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AllInSDKClient.initWithUpgrade(true, QUIET, "example_cp_app_id", new int[]{1, 2}, null);
        }
    }

    /**
     * Ignores init results and asks for no retry, so a failed init is not repeated.
     */
    static final AllInInitListener QUIET = new AllInInitListener() {
        public void onFailed(int code, String message) {}
        public void onSuccess(String msg) {}
        public boolean shouldRetry() { return false; }
    };

    /** The device: storage granted, this much free space, and the game started. */
    static Activity startGame(long freeBytes) {
        // Granted before the activity is built so its start-up already sees the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        freeSpace(freeBytes);
        return Robolectric.buildActivity(Game.class).setup().get();
    }

    /** The free space of the device's one volume. */
    static void freeSpace(long bytes) {
        // Free space is given in 4096-byte blocks, all of them free and available; 1L << 30 gives
        // 262,144 blocks, and the int cast holds up to 8 TiB.
        int blocks = (int) (bytes / 4096);
        // The storage root and the downloads folder report the same stats, whichever one the SDK
        // reads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), blocks, blocks, blocks);
    }

    /**
     * The startup job's update check, run here against the stand-in (in these tests the app's own
     * start found no server: TestGameApp points it at a closed port).
     */
    static void check(StubServer stub) {
        // Set right before the check so it reaches the stub; each test class clears the property
        // in its teardown.
        System.setProperty("allin.server.url", stub.url());
        // The tests read the recorder right after this call, so the check's listener call has
        // arrived by the time it returns.
        new UpdateTask().onStartup();
    }

    /** The version code of the installed game. */
    static void installedVersion(int versionCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info Robolectric returns for the app, so later version reads see
        // this code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    /** Runs the main thread (its clock too) until done, for at most a minute. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // The one-minute limit is wall-clock time, while each round moves the looper clock by 50
        // ms; the real sleep gives background threads time to work.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            // Fails the test with "timed out" once the minute is up instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static <T extends View> T view(Dialog dialog, String tag) {
        // Views are found by tag under the dialog's content root; the cast to T is unchecked, so a
        // wrong type fails at the caller.
        return dialog.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    static String text(Dialog dialog, String tag) {
        return ((TextView) view(dialog, tag)).getText().toString();
    }

    /** The game hands its own upgrade listener to initWithUpgrade; its calls from then on. */
    static Recorder listen() {
        Recorder recorder = new Recorder();
        AllInSDKClient.initWithUpgrade(true, QUIET, "example_cp_app_id", null, recorder);
        // Drops whatever was recorded during registration, so the list starts with the next check.
        recorder.calls.clear();
        return recorder;
    }

    /** Every call between the first two and the last is onProgress with a percentage. */
    static void assertPercentages(List<String> calls) {
        // Skips index 0 (onVersionFound), index 1 (onStart) and the last call (onDownloaded);
        // subList needs at least three calls.
        for (String call : calls.subList(2, calls.size() - 1)) {
            // "onProgress 45" gives 45; any other kind of call in that range fails the parse.
            int percent = Integer.parseInt(call.substring("onProgress ".length()));
            assertTrue(call, percent >= 0 && percent <= 100);
        }
    }

    /** A game's own listener: keeps each call as text. */
    static final class Recorder implements AllInApkUpgradeListener {
        /**
         * Copy-on-write, so the test thread can read and iterate the list while callbacks add to
         * it from another thread.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void onStart() { calls.add("onStart"); }
        public void onProgress(int progress) { calls.add("onProgress " + progress); }
        public void onVersionFound(VersionInfo version) { calls.add("onVersionFound " + version.getVersionCode()); }
        public void onNoUpdate() { calls.add("onNoUpdate"); }
        public void onDownloaded(VersionInfo version) { calls.add("onDownloaded " + version.getVersionCode()); }
        public void onError() { calls.add("onError"); }
    }

    private Upgrades() {}
}
