/*
 * Runs the login, bind and live flows from the game's calls to its listener under Robolectric.
 * StubServer answers the sign-in requests, and KwaiApp plays the channel's app once a test
 * installs it. run() is the device loop: it idles the main looper, passes started intents to
 * DeviceSystem.followStartedIntents, and polls a condition under a 15 second deadline. Every
 * callback lands in User.calls. calls() waits for the first one, lets any that follow arrive, and
 * returns and clears them, so each assertion sees what one step produced. Issued tokens are
 * compared with the stub's account records, and logOff signs out after each test.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.game.DeviceSystem;
import com.example.game.GameActivity;
import com.kwai.opensdk.HandlerRouteActivity;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.game.GameWatchLiveRequest;
import com.kwai.opensdk.live.LiveActivity;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginPage;
import com.kwai.opensdk.login.request.h5.H5LoginIntentRequest;
import com.kwai.opensdk.service.LoginService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.KwaiApp;
import stubs.StubServer;

/** The login, bind and live jobs from the game's call to its callback, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class LoginJobsTest {
    /**
     * Shared by the class, so accounts and recorded requests pile up; tests count requests
     * relative to an earlier count.
     */
    private static StubServer stub;
    /**
     * Static, so it keeps every game activity built so far, including those of earlier tests. The
     * no-activity case finishes them all and then clears the list.
     */
    private static final List<GameActivity> games = new ArrayList<>();
    private GameActivity game;
    /**
     * Set to null in the handler test, so run() stops passing started intents on and the test
     * starts the handler itself.
     */
    private KwaiApp kwai;
    private final User user = new User();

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
     * One listener for login, live and watch, so a single list records the callbacks of all three
     * in order; the "live" and "watch" prefixes tell them apart.
     */
    static class User implements AllInUserListener, ILiveListener, IWatchLiveListener {
        final List<String> calls = new ArrayList<>();

        public void onLoginSuccess(AccountModel model) { calls.add("success " + model.getUid() + " " + model.getToken()); }
        public void onLoginFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        public void onLoginCancel() { calls.add("cancel"); }
        public void onLogout() { calls.add("logout"); }
        public void onAccountChanged(AccountModel model) { calls.add("changed " + model.getUid() + " " + model.getToken()); }
        public void onSuccess(LiveInfo info) { calls.add("live " + info.getToken()); }
        public void onFail(int code, String msg) { calls.add("live failed " + code + " " + msg); }
        public void onLiveInfoReceived(LiveInfo info) { calls.add("watch " + info.getToken()); }
        public void onWatchLiveError(int code, String msg) { calls.add("watch failed " + code + " " + msg); }
    }

    /** The game's screen is up and the player allows storage when the login asks. */
    @Before
    public void openTheGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        games.add(game);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh KwaiApp for each test. It only takes part once install(game) is called.
        kwai = new KwaiApp(stub);
    }

    /** Signed out for the next test, while this one's activities and floats are still up. */
    @After
    public void logOff() throws Exception {
        // Only signs out if a token is left. It then waits until the factory token is null and the
        // client's game id is the empty string, the signed-out value the logoff test also asserts.
        if (KwaiAPIFactory.getGameToken() != null) {
            KwaiSDK.logoff();
            run(() -> KwaiAPIFactory.getGameToken() == null && AllInSDKClient.getGameId().isEmpty());
        }
    }

    /** Plays the device (started activities, the Kwai app) until done. */
    private void run(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kwai != null) {
                // Lets DeviceSystem act on the activities the game started, together with the
                // KwaiApp, on every turn of the loop.
                DeviceSystem.followStartedIntents(game, kwai);
            }
            if (done.call()) {
                return;
            }
            // The timeout message names the top page and the calls so far, so a hang shows where
            // the flow stopped.
            assertTrue("timed out: page " + topPage() + ", calls " + user.calls, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The game's calls from now on, once one came. */
    private List<String> calls() throws Exception {
        // The 300 ms wait and the extra idle catch callbacks that follow the first one. The copy
        // is taken before clearing, so the next step starts with an empty list.
        run(() -> !user.calls.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>(user.calls);
        user.calls.clear();
        return calls;
    }

    private static BaseActivityPage topPage() {
        return PageManager.getInstance() == null ? null : PageManager.getInstance().peek();
    }

    private void tap(String button) throws Exception {
        tap(LoginPage.class, button);
    }

    private void tap(Class<?> page, String button) throws Exception {
        run(() -> page.isInstance(topPage()));
        // The button is found by its id name through ResourceUtil, in the top page's view.
        topPage().getView().findViewById(ResourceUtil.getIdId(game, button)).performClick();
    }

    private void playAuthorizePage() throws Exception {
        run(() -> topPage() instanceof H5LoginIntentRequest);
        DeviceSystem.playAuthorizePage(game, stub);
    }

    /** The authorize page redirects with this query instead of the one the service gives. */
    private void answerAuthorizePage(String query) throws Exception {
        run(() -> topPage() instanceof H5LoginIntentRequest);
        // Calls the web view client directly with the redirect URL
        // "<package>://login/result?<query>", so the flow handles a result the service never gave.
        WebView web = (WebView) ResourceUtil.findChildViewByName(game, topPage().getView(), "webview");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, game.getPackageName() + "://login/result?" + query);
    }

    /** What the game hears for the live permission the service granted the account. */
    private String granted(String gameId) throws Exception {
        // The live token the stub stored in the account's "live" record.
        return "[live " + stub.signIn().account(gameId).getJSONObject("live").getString("token") + "]";
    }

    /** Nothing more reaches the game. */
    private void assertSilence() throws Exception {
        // The wait and the idle let a late callback arrive; the assertion message lists any that
        // did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(user.calls.toString(), user.calls.isEmpty());
    }

    /** The game heard "success|changed <game id> <token>" of what the sign-in service issued last. */
    private void assertIssued(String call) throws Exception {
        // calls() runs first, so the factory token read next is the one the flow just issued; the
        // expected token is the stub's game_token for that game id.
        String heard = calls().toString();
        String gameId = KwaiAPIFactory.getGameToken().getGameId();
        assertEquals("[" + call + " " + gameId + " " + stub.signIn().account(gameId).getString("game_token") + "]", heard);
    }

    // The jobs

    @Test
    public void loginPageVisitorPhoneAndKwaiButtonsSignInAndCloseIsACancel() throws Exception {
        // With the app installed, the app button goes through KwaiApp, while the phone button
        // still goes through the H5 authorize page.
        kwai.install(game);
        for (String button : new String[]{"tourit_login_tv", "phone_kwai_tv", "kwai_login_tv"}) {
            AllInSDKClient.login(user, null);
            tap(button);
            if (button.equals("phone_kwai_tv")) {
                playAuthorizePage();
            }
            assertIssued("success");
            // Signs out and drains the logout callback, so the next round's assertIssued sees only
            // its own success.
            KwaiSDK.logoff();
            calls();
        }
        AllInSDKClient.login(user, null);
        tap("close_btn");
        assertEquals("[failed 2007 [1002]login cancel by user]", calls().toString());
    }

    @Test
    public void typedLoginsOpenNoChoicePageAndChannelGoesToH5WithoutTheKwaiApp() throws Exception {
        // Every type signs in without the choice page. PHONE and CHANNEL go through the authorize
        // page because the app is not installed yet.
        for (UserType.Login type : UserType.Login.values()) {
            AllInSDKClient.login(user, type);
            if (type == UserType.Login.PHONE || type == UserType.Login.CHANNEL) {
                playAuthorizePage();
            }
            assertIssued("success");
            assertNull(topPage());
            KwaiSDK.logoff();
            calls();
        }
        kwai.install(game);
        // Once the app is installed, CHANNEL signs in through it with no page, and the account's
        // user_name shows that the app path issued the token.
        AllInSDKClient.login(user, UserType.Login.CHANNEL);
        assertIssued("success");
        assertEquals("kwai user", stub.signIn().account(KwaiAPIFactory.getGameToken().getGameId()).getString("user_name"));
    }

    @Test
    public void aLoginWaitingOnStorageGoesOnOnceThePromptIsAnswered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, login returns false and nothing reaches the game; the login is
        // held.
        assertFalse(AllInSDKClient.login(user, UserType.Login.VISITOR));
        assertSilence();
        // the player allows it on the SDK's web page, which hands the result on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Builds the SDK's web page on a stub URL and gives it a granted storage result with the
        // request code PermissionUtil uses, which lets the held login continue.
        AllInWebViewActivity page = Robolectric.buildActivity(AllInWebViewActivity.class,
                new Intent().putExtra("extra_url", stub.url() + "/feedback")).setup().get();
        page.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertIssued("success");
    }

    @Test
    public void aSavedTokenLogsInSilentlyAndRefreshTokenRenewsIt() throws Exception {
        // The stub keeps requests across tests, so refreshes are counted from here on.
        int refreshes = stub.requests(LoginService.PATH_REFRESH_TOKEN).size();
        // A STAND_ALONE sign-in leaves a refresh token saved under "kwai".
        AllInSDKClient.login(user, UserType.Login.STAND_ALONE);
        calls();
        String refreshToken = SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai");

        // With a saved token, a login without a type opens no page and signs in by refresh,
        // sending exactly that saved token.
        AllInSDKClient.login(user, null);
        assertIssued("success");
        assertNull(topPage());
        assertEquals(refreshToken, stub.lastRequest(LoginService.PATH_REFRESH_TOKEN).form().get("refresh_token"));

        UserPlugin.getInstance().refreshToken(user);
        assertIssued("success");
        // Two refreshes were sent: one by the silent login and one by refreshToken.
        assertEquals(refreshes + 2, stub.requests(LoginService.PATH_REFRESH_TOKEN).size());
    }

    @Test
    public void switchLoginChangesTheAccountAndLogsTheOldOneOut() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        String visitor = KwaiAPIFactory.getGameToken().getGameId();

        UserPlugin.getInstance().switchLogin(UserType.Login.STAND_ALONE);
        // Switching reports "changed" rather than "success".
        assertIssued("changed");
        String standAlone = KwaiAPIFactory.getGameToken().getGameId();
        // The old visitor account loses its game_token on the stub, which happens some time after
        // the switch, hence run().
        run(() -> !stub.signIn().account(visitor).has("game_token"));

        // on the page, through the Kwai app: the switch only, no cancel after it
        kwai.install(game);
        // switchLogin opens the choice page; assertIssued fails if a cancel arrives after the
        // change.
        KwaiSDK.switchLogin();
        tap("kwai_login_tv");
        assertIssued("changed");
        run(() -> !stub.signIn().account(standAlone).has("game_token"));
    }

    @Test
    public void logoffLogsOutOnTheServerAndClearsTheSavedTokensAndTheFloat() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        String gameId = KwaiAPIFactory.getGameToken().getGameId();
        // After a visitor sign-in the float is showing and a refresh token is saved, which is what
        // logoff must undo.
        assertTrue(FloatWindow.forActivity(game).isShowing());
        assertNotNull(SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));

        KwaiSDK.logoff();
        assertEquals("[logout]", calls().toString());
        // The server-side logout may finish after the callback, so run() polls for it.
        run(() -> !stub.signIn().account(gameId).has("game_token"));
        assertNull(SharedPrefsUtil.getGameToken(KwaiAPIFactory.getContext(), "kwai"));
        assertNull(SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"));
        assertFalse(FloatWindow.forActivity(game).isShowing());
        // The signed-out game id is the empty string, not null.
        assertEquals("", AllInSDKClient.getGameId());
    }

    @Test
    public void aFreshLoginShowsTheWelcomeWithTheServersTextAndTheFloat() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        JSONObject account = stub.signIn().account(KwaiAPIFactory.getGameToken().getGameId());
        // The welcome toast may show after the login callback, so the test waits for it.
        run(() -> ShadowToast.getLatestToast() != null);
        // The expected text is the welcome format string filled with the user_name the stub gave
        // the account.
        assertEquals(String.format(ResourceUtil.getStringByName(game, "kwai_opensdk_welcome_user"), account.getString("user_name")),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(FloatWindow.forActivity(game).isShowing());
    }

    @Test
    public void harmlessMistakesEndInAFailure() throws Exception {
        // an empty auth code from the H5 page: the failure carries the state it sent back
        AllInSDKClient.login(user, UserType.Login.PHONE);
        // An empty code is not exchanged. The state comes back as the message under channel code
        // 0, which maps to 2010.
        answerAuthorizePage("code=&state=1234");
        assertEquals("[failed 2010 [0]1234]", calls().toString());

        // the network off
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removes the active network and points the SDK at TestGameApp.CLOSED_SERVER, so the
        // message reports "network type null". Both are restored in finally because they are
        // shared with later tests.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        try {
            AllInSDKClient.login(user, UserType.Login.STAND_ALONE);
            assertEquals("[failed 1000 [-1000]response is null, network type null]", calls().toString());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            System.setProperty("allin.server.url", stub.url());
        }

        // no activity
        for (GameActivity opened : games) {
            opened.finish();
        }
        AllInSDKClient.login(user, null);
        assertEquals("[failed 1005 activity is null]", calls().toString());
        games.clear();
    }

    // Rules and error paths the jobs rest on

    @Test
    public void theHandlerTakesALocalTokenFromThisAppButNotFromAnother() throws Exception {
        // With kwai null, run() leaves the started handler intent alone for the test to replay.
        kwai = null;
        AllInSDKClient.login(user, UserType.Login.STAND_ALONE);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Captures the activity the STAND_ALONE login started for a result; a request code of 0 or
        // more means a result is expected.
        run(() -> (started[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
        assertTrue(started[0].requestCode >= 0);

        // as another app would start it: no calling package
        Robolectric.buildActivity(HandlerRouteActivity.class, started[0].intent).create();
        assertSilence();
        // nor with the Kwai app installed, from no app or from one that is neither
        new KwaiApp(stub).install(game);
        // With KwaiApp installed, neither a start with no caller nor one from another package is
        // taken.
        Robolectric.buildActivity(HandlerRouteActivity.class, started[0].intent).create();
        ActivityController<HandlerRouteActivity> fromAnother = Robolectric.buildActivity(HandlerRouteActivity.class, started[0].intent);
        shadowOf(fromAnother.get()).setCallingActivity(new ComponentName("com.other.app", "com.other.app.Main"));
        fromAnother.create();
        assertSilence();

        ActivityController<HandlerRouteActivity> fromThisApp = Robolectric.buildActivity(HandlerRouteActivity.class, started[0].intent);
        // A caller in the game's own package makes the handler take the token.
        shadowOf(fromThisApp.get()).setCallingActivity(new ComponentName(game, GameActivity.class));
        fromThisApp.create();
        assertIssued("success");
    }

    @Test
    public void aRefusedRefreshShowsTheChoicePageAndWithoutATokenFailsWith1004() throws Exception {
        // logOff left no saved refresh token, so refreshing fails at once with 1004, mapped to
        // 2010.
        UserPlugin.getInstance().refreshToken(user);
        assertEquals("[failed 2010 [1004]null]", calls().toString());

        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        // A refresh token the stub never issued is refused, and the flow falls back to the choice
        // page.
        SharedPrefsUtil.saveRefreshToken(KwaiAPIFactory.getContext(), "not-issued", "kwai");
        UserPlugin.getInstance().refreshToken(user);
        run(() -> topPage() instanceof LoginPage);
        // The fallback page is fully opaque.
        assertEquals(1f, topPage().getView().getAlpha(), 0f);
        tap("tourit_login_tv");
        assertIssued("success");
    }

    @Test
    public void noAnswerToTheCodeExchangeEndsTheLoginWith1000() throws Exception {
        // H5: the page answered, the service does not
        AllInSDKClient.login(user, UserType.Login.PHONE);
        run(() -> topPage() instanceof H5LoginIntentRequest);
        // The authorize page is reached first, and only then is the server URL switched, so only
        // the code exchange goes unanswered.
        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        try {
            DeviceSystem.playAuthorizePage(game, stub);
            // The answer is missing, so -1000 maps to 1000 and no page is left open.
            assertEquals("[failed 1000 [-1000]response is null, network type WIFI]", calls().toString());
            assertNull(topPage());

            // the Kwai app answered, the service does not
            kwai.install(game);
            // The same exchange, reached through the app instead of the page, fails the same way.
            AllInSDKClient.login(user, UserType.Login.CHANNEL);
            assertEquals("[failed 1000 [-1000]response is null, network type WIFI]", calls().toString());
            assertNull(topPage());
        } finally {
            System.setProperty("allin.server.url", stub.url());
        }
    }

    // Bind and live

    @Test
    public void bindPageKwaiAndPhoneBindTheSignedInAccountAndClosingItThenSaysNothing() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        kwai.install(game);
        for (String button : new String[]{"kwai_bind_tv", "phone_bind_tv"}) {
            UserPlugin.getInstance().bind();
            tap(BindActivity.class, button);
            if (button.equals("phone_bind_tv")) {
                playAuthorizePage();
            }
            assertIssued("success");
            // The bind request carries the signed-in account's game id.
            assertEquals(KwaiAPIFactory.getGameToken().getGameId(), stub.lastRequest(LoginService.PATH_BIND).form().get("game_id"));
            // Closing the bind page after a successful bind reports nothing more.
            tap(BindActivity.class, "close_btn");
            assertSilence();
        }
    }

    @Test
    public void bindByTypeOpensNoPageAndEndsWithTheSuccessAlone() throws Exception {
        AllInSDKClient.login(user, UserType.Login.STAND_ALONE);
        calls();
        // Binding by type opens no choice page: PHONE goes straight to the authorize page, and
        // CHANNEL through the installed app.
        UserPlugin.getInstance().bind(UserType.Login.PHONE);
        playAuthorizePage();
        assertIssued("success");
        kwai.install(game);
        UserPlugin.getInstance().bind(UserType.Login.CHANNEL);
        assertIssued("success");
        assertNull(topPage());
    }

    @Test
    public void bindFailuresAndTheCancelReachTheGameAsBindFailures() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        UserPlugin.getInstance().bind();
        tap(BindActivity.class, "close_btn");
        // Closing the bind page is a cancel: 1014 maps to 2012.
        assertEquals("[failed 2012 [1014]bind cancel by user]", calls().toString());

        // the service refuses a code it never issued
        UserPlugin.getInstance().bind(UserType.Login.PHONE);
        // A code the stub never issued is refused with "invalid code" under channel code 0.
        answerAuthorizePage("code=not-issued&state=1234");
        assertEquals("[failed 2012 [0]invalid code]", calls().toString());

        // an empty code is not sent
        int binds = stub.requests(LoginService.PATH_BIND).size();
        // An empty code fails with its state as the message, and the request count below shows no
        // bind was sent.
        UserPlugin.getInstance().bind(UserType.Login.PHONE);
        answerAuthorizePage("code=&state=1234");
        assertEquals("[failed 2012 [0]1234]", calls().toString());
        assertEquals(binds, stub.requests(LoginService.PATH_BIND).size());

        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        try {
            UserPlugin.getInstance().bind(UserType.Login.PHONE);
            answerAuthorizePage("code=any&state=1234");
            // With no answer, bind fails with 1013 and the check-network string rather than -1000.
            assertEquals("[failed 2012 [1013]" + ResourceUtil.getStringByName(game, "kwai_opensdk_check_network") + "]",
                    calls().toString());
        } finally {
            System.setProperty("allin.server.url", stub.url());
        }
    }

    @Test
    public void requestLiveAsksOnThePageThenAnswersFromTheGrant() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        String gameId = KwaiAPIFactory.getGameToken().getGameId();
        // The first request opens LiveActivity; the authorize page then grants live and the game
        // hears the stub's live token.
        KwaiSDK.requestLive(game, "title", "content", user);
        tap(LiveActivity.class, "phone_kwai_tv");
        playAuthorizePage();
        String heard = calls().toString();
        assertEquals(granted(gameId), heard);
        assertNull(topPage());

        // A second request is answered from the grant, with no page.
        KwaiSDK.requestLive(game, "title", "content", user);
        assertEquals(granted(gameId), calls().toString());
        assertNull(topPage());

        // a new sign-in asks again, here through the Kwai app
        KwaiSDK.logoff();
        // Drains the logout callback before signing in again.
        calls();
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        kwai.install(game);
        KwaiSDK.requestLive(game, "title", "content", user);
        tap(LiveActivity.class, "kwai_login_tv");
        heard = calls().toString();
        // The expectation reuses the first game id, so the new visitor sign-in is expected to
        // return the same account, whose grant has to be asked for again.
        assertEquals(granted(gameId), heard);
        assertNull(topPage());
    }

    @Test
    public void watchLiveAsksOnThePageThenAnswersFromTheGrant() throws Exception {
        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        String gameId = KwaiAPIFactory.getGameToken().getGameId();
        String gameToken = KwaiAPIFactory.getGameToken().getGameToken();
        // Watch listeners are registered on the factory directly and removed in finally, so later
        // tests get no watch callbacks.
        KwaiAPIFactory.getWatchLiveListeners().add(user);
        try {
            new GameWatchLiveRequest(gameId, gameToken).tryLaunch(game);
            tap(LiveActivity.class, "phone_kwai_tv");
            playAuthorizePage();
            String heard = calls().toString();
            String granted = "[watch " + stub.signIn().account(gameId).getJSONObject("watch_live").getString("token") + "]";
            assertEquals(granted, heard);
            assertNull(topPage());

            new GameWatchLiveRequest(gameId, gameToken).tryLaunch(game);
            assertEquals(granted, calls().toString());

            System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
            new GameWatchLiveRequest(gameId, gameToken).tryLaunch(game);
            // A watch failure keeps the raw -1000, with no bracketed channel code.
            assertEquals("[watch failed -1000 response is null, network type WIFI]", calls().toString());
        } finally {
            System.setProperty("allin.server.url", stub.url());
            KwaiAPIFactory.getWatchLiveListeners().remove(user);
        }
    }

    @Test
    public void liveWithoutAccountClosedOrUnansweredFails() throws Exception {
        KwaiSDK.requestLive(game, "title", "content", user);
        // With no sign-in, requestLive fails at once with 1007.
        assertEquals("[live failed 1007  gameToken is null]", calls().toString());

        AllInSDKClient.login(user, UserType.Login.VISITOR);
        calls();
        KwaiSDK.requestLive(game, "title", "content", user);
        tap(LiveActivity.class, "close_btn");
        // Closing LiveActivity is reported as 1008.
        assertEquals("[live failed 1008 request live permission cancel by user]", calls().toString());

        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        try {
            KwaiSDK.requestLive(game, "title", "content", user);
            // Live failures keep the raw -1000, unlike login, which maps it to 1000.
            assertEquals("[live failed -1000 response is null, network type WIFI]", calls().toString());
        } finally {
            System.setProperty("allin.server.url", stub.url());
        }
    }
}
