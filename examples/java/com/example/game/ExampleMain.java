package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.service.LoginService;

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

    /** Runs what the main thread has been handed until done() holds or time is up. */
    private static void idleFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done.call();
        });
    }

    /** Lets the SDK's background work and its posts to the main thread run for a while. */
    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String topPage() {
        PageManager pages = PageManager.getInstance();
        return pages == null || pages.peek() == null ? "none" : pages.peek().getClass().getSimpleName();
    }

    @Test
    public void run() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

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

        game.initWithUpgrade();
        print("channel init: tourist allowed " + KwaiAPIFactory.isSandbox() + ", debug " + KwaiAPIFactory.isDebug()
                + ", account switch " + (KwaiAPIFactory.getReportMode() == 1) + ", float at " + FloatWindow.initLocation);

        // The player allows storage when asked, and taps the login button: the SDK's page opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.login(null);
        idleFor("login page", () -> !"none".equals(topPage()));
        print("page shown: " + topPage());
        // The sign-in stand-in comes with the login issue; here the channel hands its result to its
        // login listeners (KwaiSDK's among them) as it does once a sign-in is done
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(new GameToken("example_game_id", "example_game_token", "example_sign", false, false));
        }
        idleFor("login result", () -> !TextUtils.isEmpty(AllInSDKClient.getGameId()));

        // No Kwai app on this device: the Kwai login goes to the H5 page
        game.login(UserType.Login.CHANNEL);
        idleFor("H5 page", () -> "H5LoginIntentRequest".equals(topPage()));
        print("page shown: " + topPage());

        // A stand-alone login asks the sign-in service through the framework's HTTP client
        game.login(UserType.Login.STAND_ALONE);
        StubServer.Recorded visitor = stub.awaitRequest(LoginService.PATH_VISITOR_LOGIN, 15000);
        print("server got " + visitor.method + " " + visitor.path + " sdk-version=" + visitor.header("sdk-version")
                + " gid=" + visitor.header("gid"));
        settle();

        game.exit();
        settle();
    }
}
