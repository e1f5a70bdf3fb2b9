/*
 * Checks the jobs the SDK runs on its own threads at start, against a StubServer whose options
 * turn on cert_force and identifier_collection. Each step polls with waitUntil. First it waits for
 * the options fetch to be applied to ConfigManager, then for the fingerprint id in DataUtil. It
 * then re-runs ConfigTask to see that id sent as the gid header, waits for rows in the monitor
 * content provider, and finally looks for the init and launch events in the SDK log.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.kwai.opensdk.allin.TestGameApp.waitUntil;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class StartupJobsTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        // Both options are set before any application starts, so the first options fetch at start
        // already returns them.
        stub.framework().setOption("cert_force", true);
        stub.framework().setOption("identifier_collection", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    @Test
    public void startFetchesOptionsAndFingerprintAndKeepsMonitorRows() throws Exception {
        // isCertForce becomes true only once the start's options response is applied, so it
        // signals that the fetch finished; isCertRequired is still expected false with cert_force
        // on.
        waitUntil(() -> ConfigManager.isCertForce());
        assertTrue(ConfigManager.isIdentifierCollectionEnabled());
        assertFalse(ConfigManager.isCertRequired());
        assertEquals("example_app_id", stub.lastRequest("/game/options").param("app_id"));

        waitUntil(() -> DataUtil.getCustomInfo() != null && !DataUtil.getCustomInfo().isEmpty());
        String gid = DataUtil.getCustomInfo();
        // The stored gid must be a key the stub's fingerprint service issued.
        assertTrue(stub.fingerprint().issued().containsKey(gid));

        // Running the startup job again by hand, once the gid is known, shows that later options
        // fetches send it in the gid header.
        new ConfigTask().onStartup();
        assertEquals(gid, stub.lastRequest("/game/options").header("gid"));

        waitUntil(() -> {
            // One row is enough; try-with-resources closes each poll's cursor so repeated polling
            // does not leave cursors open.
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(MonitorProvider.getContentUri(), new String[]{"call_id", "clientTimestamp",
                    "uid", "cmd", "errorCode", "cost", "appVersion", "kwaiGameSDKVersion", "apnType"}, null, null, null)) {
                return rows != null && rows.getCount() > 0;
            }
        });

        // The init event is polled for; the launch event is then expected to be written already.
        waitUntil(() -> sdkLog().contains("allin_sdk_init"));
        assertTrue(sdkLog().contains("allin_sdk_launch"));
    }

    private static String sdkLog() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File log : DataUtil.getSdkDir(RuntimeEnvironment.getApplication()).listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        return text.toString();
    }
}
