/*
 * Checks the channel's settings as the test application leaves them, and two login paths from
 * AllInSDKClient.login to the AllInUserListener callbacks, under Robolectric. A StubServer answers
 * HTTP through allin.server.url. The login page and the H5 page are found as the top page of
 * PageManager, and idleUntil runs the main looper until a page or a callback appears. User keeps
 * each callback as a string, so a whole sequence can be compared in one assertion.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.example.game.GameActivity;
import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.login.LoginPage;
import com.kwai.opensdk.login.request.h5.H5LoginIntentRequest;
import com.kwai.opensdk.service.LoginService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class KwaiSDKTest {
    /**
     * Started once for the class and reached through the system property; stopped after the last
     * test.
     */
    private static StubServer stub;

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
     * Formats each callback as "success <uid> <token>", "failed <code> <msg>", "cancel", "logout"
     * or "changed <uid>".
     */
    static class User implements AllInUserListener {
        final List<String> calls = new ArrayList<>();

        public void onLoginSuccess(AccountModel model) { calls.add("success " + model.getUid() + " " + model.getToken()); }
        public void onLoginFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        public void onLoginCancel() { calls.add("cancel"); }
        public void onLogout() { calls.add("logout"); }
        public void onAccountChanged(AccountModel model) { calls.add("changed " + model.getUid()); }
    }

    /** The game's screen is up and the player allows storage when the login asks. */
    @Before
    public void openTheGame() {
        // A new game activity for each test, so the login always has a top activity to open its
        // pages on.
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static BaseActivityPage topPage() {
        // PageManager can still be null before any page has opened, and then there is no top page.
        return PageManager.getInstance() == null ? null : PageManager.getInstance().peek();
    }

    @Test
    public void channelInitAppliesTheGameConfigAndSendsTheChannelHttpThroughTheFrameworkClient() {
        // GameApplication: kwai_tourist_allow true, kwai_debug false, kwai_account_switch true,
        // kwai_float_view_location 2
        assertTrue(KwaiAPIFactory.isSandbox());
        assertFalse(KwaiAPIFactory.isDebug());
        assertEquals(1, KwaiAPIFactory.getReportMode());
        // The float window's starting position comes from the configuration the test application
        // applied.
        assertEquals(FloatViewInitLocation.RIGHT_TOP, FloatWindow.initLocation);

        // The result is ignored; only the request the stub recorded is checked.
        LoginService.getWelcomeMessage(RuntimeEnvironment.getApplication(), "example_app_id", "g1", "t1");
        StubServer.Recorded welcome = stub.lastRequest(LoginService.PATH_WELCOME);
        assertEquals("g1", welcome.param("game_id"));
        // the framework client's header (the channel's own client sends none)
        assertEquals("1.4.11", welcome.header("sdk-version"));
    }

    @Test
    public void loginResultReachesTheGameAndAClosedLoginPageIsACancel() throws Exception {
        User user = new User();
        // A null login type opens the choice page, LoginPage.
        AllInSDKClient.login(user, null);
        idleUntil(() -> topPage() instanceof LoginPage);

        // The channel hands a sign-in to its login listeners, KwaiSDK's among them
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            // The sign-in is delivered directly to the channel's listeners, with no server round
            // trip.
            listener.onSuccess(new GameToken("g1", "t1", "s1", false, false));
        }
        // The listener got exactly one success, carrying game id g1 and token t1.
        assertEquals("[success g1 t1]", user.calls.toString());
        assertEquals("g1", AllInSDKClient.getGameId());
        assertEquals("ks", AllInSDKClient.getChannel());
        assertEquals("1.4.11", AllInSDKClient.getSdkVersion());

        Application app = RuntimeEnvironment.getApplication();
        // The close button is looked up by its resource name in the app's package.
        topPage().getView().findViewById(app.getResources().getIdentifier("close_btn", "id", app.getPackageName()))
                .performClick();
        idleUntil(() -> user.calls.size() > 1);
        // The close comes after the success and is reported as the second call, with the channel
        // code 1002 mapped to 2007.
        assertEquals("failed 2007 [1002]login cancel by user", user.calls.get(1));
    }

    @Test
    public void kwaiLoginGoesToH5WithoutAUsableKwaiAppAndToTheAppWithOne() throws Exception {
        for (UserType.Login type : UserType.Login.values()) {
            // Every login type is supported without the choice page.
            assertTrue(UserPlugin.getInstance().isSupportLoginWithoutUi(type));
        }
        User user = new User();
        AllInSDKClient.login(user, UserType.Login.CHANNEL);
        // Without an installed app that declares the login API, a CHANNEL login opens the H5 page
        // and reports nothing yet.
        idleUntil(() -> topPage() instanceof H5LoginIntentRequest);
        assertEquals("[]", user.calls.toString());

        // A Kwai app declaring the login API: the Kwai login goes to the app, and the channel turns
        // this one down for lacking the signature it checks
        Bundle meta = new Bundle();
        // The metaData declares authorizationSdkVersionNumber 2, which makes the installed package
        // count as offering the login API.
        meta.putInt("authorizationSdkVersionNumber", 2);
        PackageInfo kwai = new PackageInfo();
        kwai.packageName = "com.smile.gifmaker";
        kwai.applicationInfo = new ApplicationInfo();
        kwai.applicationInfo.packageName = kwai.packageName;
        kwai.applicationInfo.metaData = meta;
        // Registers the package with the shadow package manager, so the next login finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kwai);

        AllInSDKClient.login(user, UserType.Login.CHANNEL);
        idleUntil(() -> !user.calls.isEmpty());
        // The app path is taken and refused, and the channel's 1003 comes through as 2010.
        assertEquals("[failed 2010 [1003]kwai app not install or not support]", user.calls.toString());
    }
}
