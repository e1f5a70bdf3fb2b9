package com.example.game;

import android.content.res.Configuration;
import android.database.Cursor;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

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
}
