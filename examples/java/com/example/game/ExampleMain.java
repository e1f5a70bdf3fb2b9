package com.example.game;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.task.UpdateTask;
import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stubs/ server:
 * mvn -B -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric with RobolectricDevice plays the device; this class starts the servers and plays the
 * system's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RobolectricDevice.class)
public class ExampleMain {
    private static StubServer stub;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("cert_required", true);
        stub.framework().setOption("abtest_enable", true);
        stub.framework().setOption("feedback_enable", false);
        System.setProperty("allin.server.url", stub.url());
        print("servers at " + stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                print("gave up waiting for " + what);
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();

        waitFor("options", () -> ConfigManager.isCertRequired());
        print("options read back: cert_required=" + ConfigManager.isCertRequired()
                + " abtest_enable=" + ConfigManager.isFeatureEnabledByDefault()
                + " feedback_enable=" + ConfigManager.isFeedbackEnabled());
        waitFor("fingerprint", () -> DataUtil.getCustomInfo() != null && !DataUtil.getCustomInfo().isEmpty());
        print("fingerprint (gid): " + DataUtil.getCustomInfo());

        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.getApplication().onConfigurationChanged(config);

        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MonitorProvider.getContentUri(), new String[]{"call_id", "clientTimestamp",
                    "uid", "cmd", "errorCode", "cost", "appVersion", "kwaiGameSDKVersion", "apnType"}, null, null, null)) {
            print("monitor rows stored: " + (rows == null ? 0 : rows.getCount()));
        }
        for (StubServer.Recorded request : stub.requests()) {
            print("server got " + request.method + " " + request.path + "?" + request.query
                    + " gid=" + request.header("gid"));
        }
        print("game id after start: '" + AllInSDKClient.getGameId() + "'");
    }

    /**
     * App upgrade: the server offers version 2 (the game is at 0), the SDK's dialogs take the user
     * through download and install, then the game's own upgrade listener hears every call. (Runs
     * after run(), which reads what the SDK fetched at the start.)
     */
    @Test
    public void appUpgrade() throws Exception {
        // the device: storage permission granted and 1 GiB free on its one volume
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (java.io.File volume : new java.io.File[]{Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}) {
            ShadowStatFs.registerStats(volume, 1 << 18, 1 << 18, 1 << 18);
        }
        print("upgrade: free space " + AllInApkUpgradeClient.getFreeSpace());
        print("upgrade: server offers version 2 at "
                + stub.files().publishVersion(getPackageName(), 2, "2.0", "New levels", false, apk(getPackageName())));
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // the game's settings turn the SDK's upgrade on, with the SDK's own dialogs (its default
        // listener, named here since an earlier job may have given the SDK the game's listener)
        AllInInitListener initListener = new AllInInitListener() {
            public void onFailed(int code, String message) {}
            public void onSuccess(String msg) {}
            public boolean shouldRetry() { return false; }
        };
        AllInSDKClient.initWithUpgrade(true, initListener, "example_cp_app_id", new int[]{1, 2}, new DefaultUpgradeListener());
        // the game started before version 2 was published: the startup check runs again, as at a next start
        new UpdateTask().onStartup();
        // a login started now (UserPlugin.login hands its login to the update check) waits for the upgrade
        UpdateManager.getInstance().runAfterUpdateCheck(() -> print("upgrade: the held login runs"));
        Dialog tip = ShadowDialog.getLatestDialog();
        print("upgrade: tip '" + text(tip, "tip_tv") + "' button '" + text(tip, "bottom_tv") + "' close "
                + (tip.findViewById(android.R.id.content).findViewWithTag("close_btn").getVisibility() == View.VISIBLE));

        tip.findViewById(android.R.id.content).findViewWithTag("bottom_tv").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ((TextView) progress.findViewById(android.R.id.content).findViewWithTag("progress_tv")).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { print("upgrade: progress dialog '" + s + "'"); }
        });
        idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent install = shadowOf(game).getNextStartedActivity();
        print("upgrade: installer started: " + install.getAction() + " " + install.getData() + " " + install.getType());
        Dialog installTip = ShadowDialog.getLatestDialog();
        print("upgrade: install tip '" + text(installTip, "tip_tv") + "' button '" + text(installTip, "bottom_tv") + "'");
        print("upgrade: the user closes the install tip");
        installTip.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // the game's own listener instead of the dialogs; version 3 is a forced one
        final java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        AllInApkUpgradeListener listener = new AllInApkUpgradeListener() {
            private void hear(String call) { heard.add(call); print("upgrade listener: " + call); }
            public void onStart() { hear("onStart"); }
            public void onProgress(int progress) { hear("onProgress " + progress); }
            public void onVersionFound(VersionInfo version) { hear("onVersionFound " + version.getVersionCode() + " force " + version.isForce()); }
            public void onNoUpdate() { hear("onNoUpdate"); }
            public void onDownloaded(VersionInfo version) { hear("onDownloaded " + version.getVersionCode()); }
            public void onError() { hear("onError"); }
        };
        AllInSDKClient.initWithUpgrade(true, initListener, "example_cp_app_id", new int[]{1, 2}, listener);
        stub.files().publishVersion(getPackageName(), 3, "3.0", "", true, apk(getPackageName()));
        new UpdateTask().onStartup();
        print("upgrade: the game calls showUpgradeDialog");
        AllInApkUpgradeClient.showUpgradeDialog(game);
        idleUntil(() -> heard.toString().contains("onProgress"));
        print("upgrade: the game calls pauseUpgrade");
        AllInApkUpgradeClient.pauseUpgrade(game);
        idleUntil(() -> heard.get(heard.size() - 1).equals("onStart"));
        print("upgrade: the game calls startUpgradeDownload");
        AllInApkUpgradeClient.startUpgradeDownload(game);
        idleUntil(() -> heard.contains("onDownloaded 3"));
        print("upgrade: the game calls installUpgrade and resumeUpgrade");
        AllInApkUpgradeClient.installUpgrade(game);
        AllInApkUpgradeClient.resumeUpgrade(game);
        install = shadowOf(game).getNextStartedActivity();
        print("upgrade: installer started: " + (install == null ? null : install.getData()));
        for (StubServer.Recorded request : stub.requests()) {
            if (request.path.startsWith("/files/")) {
                print("upgrade: server got " + request.method + " " + request.path + " range " + request.header("range"));
            }
        }

        // the same version as installed: nothing to do
        stub.files().publishVersion(getPackageName(), 0, "", "", false, apk(getPackageName()));
        new UpdateTask().onStartup();
    }

    private static String getPackageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static String text(Dialog dialog, String tag) {
        return ((TextView) dialog.findViewById(android.R.id.content).findViewWithTag(tag)).getText().toString();
    }

    /** A valid APK of this app: the manifest aapt built for the project, and 64 MiB stored beside it. */
    private static byte[] apk(String packageName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile built = new ZipFile("target/resources.ap_"); ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(built.getInputStream(built.getEntry("AndroidManifest.xml")).readAllBytes());
            byte[] padding = new byte[64 << 20];
            ZipEntry entry = new ZipEntry("assets/padding");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(padding.length);
            CRC32 crc = new CRC32();
            crc.update(padding);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(padding);
        }
        return bytes.toByteArray();
    }

    /** Runs the main thread and its clock until done (the SDK's background work carries on). */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            if (System.currentTimeMillis() > end) {
                print("gave up waiting");
                return;
            }
        } while (!done.call());
    }
}
