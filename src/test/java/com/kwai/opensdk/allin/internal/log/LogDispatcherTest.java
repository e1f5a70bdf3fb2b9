/*
 * Checks how reports reach a log backend and what the SDK adds on the way, with KLogImpl as that
 * backend. KLogImpl.present is set before the SDK starts, reports collects every IReportData
 * handed over, and failures counts down the reports it refuses. The tests cover the common fields
 * added to a task report, and a pay report posted to the StubServer only after the server enables
 * identifier collection. They also cover a refused report retried on the main looper every second,
 * and a crash handler chained at startup that reports a stored crash record once and clears it.
 */
package com.kwai.opensdk.allin.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static com.kwai.opensdk.allin.TestGameApp.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.face.IReportData;
import com.kwai.opensdk.allin.client.model.LogData;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.sdk.allin.log.KLogImpl;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = LogDispatcherTest.BackendGameApp.class)
public class LogDispatcherTest {
    private static StubServer stub;

    /** The game with a log backend in its build. */
    public static class BackendGameApp extends TestGameApp {
        @Override
        public void attachBaseContext(Context base) {
            // Set before super.attachBaseContext so the SDK finds a backend when it starts.
            KLogImpl.present = true;
            super.attachBaseContext(base);
        }
    }

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /**
     * Returns the first recorded LogData whose content holds the action exactly as "action":"name"
     * with no spaces, or null if none does.
     */
    private static LogData reported(String action) {
        for (IReportData data : KLogImpl.reports) {
            if (data instanceof LogData && data.getReportContent().contains("\"action\":\"" + action + "\"")) {
                return (LogData) data;
            }
        }
        return null;
    }

    @Test
    public void reportsReachTheBackendWithTheCommonFields() throws Exception {
        // The agent's user id and extension come back on the report as game_account_id and
        // game_extension.
        Config.getAgent().userId = "player-7";
        Config.getAgent().gameExtension = "vip";

        // The map's entries become report params and the last argument becomes the detail field of
        // the content.
        SDKReport.reportTask("allin_test_task", Collections.singletonMap("role", "knight"), "detail");

        LogData data = reported("allin_test_task");
        assertNotNull(KLogImpl.reports.toString(), data);
        Bundle params = data.getParams();
        assertEquals("knight", params.getString("role"));
        assertEquals("player-7", params.getString("game_account_id"));
        assertEquals("vip", params.getString("game_extension"));
        // The version comes from the manifest metadata and matches the one AllInSDKClientInitTest
        // reads; the channel is ks as in its init tests.
        assertEquals("1.4.11", params.getString("allin_sdk_version"));
        assertEquals("ks", params.getString("distribution-channels"));
        assertTrue(data.getReportContent().contains("\"detail\":\"detail\""));
        // the first read of the agent with a user id reports the game detail
        assertNotNull(reported("allin_sdk_game_detail"));
    }

    @Test
    public void reportPayPostsOnlyWhenTheServerAllowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted and the device id set on the shadow before DataUtil.updateImei
        // reads them, so the pay body can carry it as imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        DataUtil.updateImei();
        // the options fetch of the start has been answered
        waitUntil(() -> stub.lastRequest("/game/options") != null);

        // With identifier collection still off in the start's options, no pay request is posted at
        // all.
        SDKReport.reportPay(600, "CNY");
        assertTrue(stub.requests("/app/ad/action/pay").isEmpty());

        stub.framework().setOption("identifier_collection", true);
        // Running the startup job again fetches the options with the flag now on, so the next pay
        // report is posted.
        new ConfigTask().onStartup();
        assertTrue(ConfigManager.isIdentifierCollectionEnabled());
        SDKReport.reportPay(600, "CNY");
        StubServer.Recorded request = stub.awaitRequest("/app/ad/action/pay", 10000);
        assertNotNull(request);
        assertEquals("example_app_id", request.param("app_id"));
        JSONObject body = request.json();
        // The body carries the amount and currency as given, plus the device id set above.
        assertEquals(600, body.getInt("purchase_amount"));
        assertEquals("CNY", body.getString("purchase_currency"));
        assertEquals("860000000000001", body.getString("imei"));
        // The stub must record exactly one pay action across both reportPay calls, so the first,
        // refused call is never posted later.
        waitUntil(() -> stub.framework().adPay().size() == 1);
    }

    @Test
    public void aFailedReportIsSentAgainEverySecondUntilTheBackendTakesIt() throws Exception {
        // a device that has been up for a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        LogData data = LogData.newCustomBuilder("retry", "{}").build();
        // KLogImpl will refuse the next two reports handed to it, decrementing failures for each.
        KLogImpl.failures = 2;

        // The first attempt runs once the looper idles and is refused, which leaves one failure.
        Report.report(data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, KLogImpl.failures);
        // At 999 ms no retry has run yet, so the retry waits a full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, KLogImpl.failures);
        // the retry a second later fails too, and the next one gets through
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The retry at 1000 ms is refused as well, bringing failures to 0 with the report still
        // unrecorded; one second later the third attempt records it exactly once.
        assertEquals(0, KLogImpl.failures);
        assertFalse(KLogImpl.reports.contains(data));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Collections.frequency(KLogImpl.reports, data));
    }

    @Test
    public void startupChainsTheCrashHandlerAndReportsAStoredCrashOnce() throws Exception {
        final Object[] seen = new Object[2];
        // A default handler installed first, so the test can see whether CrashHandler passes the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            seen[0] = thread;
            seen[1] = e;
        });
        // what a crash backend keeps for the next start
        DataUtil.putChannelConfig("BUGLY_CRASH_CALLBACK", "{\"is_foreground\":1,\"scenes\":\"battle\",\"type\":\"java\"}");

        // Startup installs a CrashHandler as the default in front of the handler above and picks
        // up the stored crash record for reporting.
        Flog.startup(RuntimeEnvironment.getApplication());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        Thread thread = new Thread("crashing-" + System.nanoTime());
        RuntimeException crash = new RuntimeException("boom");
        // CrashHandler must hand the very same thread and throwable to the handler it replaced.
        handler.uncaughtException(thread, crash);
        assertSame(thread, seen[0]);
        assertSame(crash, seen[1]);

        waitUntil(() -> reported("allin_sdk_crash_info") != null);
        Bundle params = reported("allin_sdk_crash_info").getParams();
        // The stored JSON's fields become report params as strings, so the number 1 reads as "1".
        assertEquals("1", params.getString("is_foreground"));
        assertEquals("battle", params.getString("scenes"));
        assertEquals("java", params.getString("type"));
        // Reporting empties the stored record, which is what keeps a later start from reporting
        // the crash again.
        waitUntil(() -> DataUtil.getChannelConfig("BUGLY_CRASH_CALLBACK").isEmpty());
        // the start jobs this process re-runs for each test may have read the crash alongside
        Thread.sleep(500);

        int reported = crashReports();
        // A second startup with the record emptied must add no crash report; the sleeps give the
        // SDK's threads time to act before each count.
        Flog.startup(RuntimeEnvironment.getApplication());
        Thread.sleep(500);
        assertEquals(reported, crashReports());
    }

    /**
     * Counts every recorded report whose content mentions the crash event, whatever its type.
     */
    private static int crashReports() {
        int count = 0;
        for (IReportData data : KLogImpl.reports) {
            count += data.getReportContent().contains("allin_sdk_crash_info") ? 1 : 0;
        }
        return count;
    }
}
