/*
 * Drives real-name certification and anti-addiction end to end under Robolectric, against a
 * StubServer whose URL reaches the SDK through the allin.server.url system property. A test signs
 * a user in through KwaiAPIFactory, which fires the login listeners. It then watches what follows:
 * results on an AllInRealNameListener, IAddicted status callbacks, started activities or shown
 * dialogs. Work happens on other threads and on the main looper, so idleUntil polls a condition
 * while draining the looper. Singletons, shared preferences and the stub persist between tests, so
 * logOut resets debug mode, the SDK's UI and the login after each one.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.AddictionStatus;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.AddictionInfo;
import com.kwai.opensdk.allin.internal.addiction.IAddicted;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.GamingTimer;
import com.kwai.opensdk.certification.antiaddiction.a.PlayTimeRecord;
import com.kwai.opensdk.certification.antiaddiction.b.TipDialog;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.certification.UserCertificationActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.sdk.KwaiSDK;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class CertificationTest {
    /**
     * Shared by every test. startServers sets its cert_force and anti_addiction options before the
     * first test runs, and forceCertification changes cert_force later.
     */
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("cert_force", true);
        stub.framework().setOption("anti_addiction", true);
        // Set only after the stub is started, so its URL exists. stopServers clears it again so
        // that later test classes never reach a stopped server.
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /**
     * Records each callback as one string in arrival order, for example failed -101 [-101] cancel
     * by user. Tests can then match exact calls or filter the results.
     */
    static class RealName implements AllInRealNameListener {
        final List<String> calls = new ArrayList<>();

        public void onVerifyFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        public void onVerifyResult(String result) { calls.add("result " + result); }
        public void onVerified() { calls.add("verified"); }
    }

    /**
     * Polls done roughly every 20 ms for up to 15 s, draining the main looper each round so that
     * posted callbacks run. The condition is checked before the first idle, so an already-true
     * condition returns at once; past the deadline the assertion fails the test.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Signed in as the channel's handler activity leaves it, and the channel tells its listeners. */
    static void signIn(String gameId) {
        // Every id derives from the game id, so u1 gives the token t-u1 and s-u1; the two false
        // flags are passed as they stand.
        GameToken token = new GameToken(gameId, "t-" + gameId, "s-" + gameId, false, false);
        KwaiAPIFactory.setGameToken(token);
        KwaiAPIFactory.onLoginSuccess();
        // Listeners run directly on the test thread. Anything they post to the looper runs only at
        // a later idleUntil or idle.
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }
    }

    /**
     * Changes the stub's cert_force, reruns ConfigTask's startup fetch, and waits until
     * ConfigManager reports the new value. The next sign-in therefore sees it.
     */
    static void forceCertification(boolean force) throws Exception {
        stub.framework().setOption("cert_force", force);
        new ConfigTask().onStartup();
        idleUntil(() -> ConfigManager.isCertForce() == force);
    }

    /**
     * Keeps only the onVerifyResult entries in arrival order, dropping verified and failed calls.
     */
    static List<String> results(RealName listener) {
        List<String> results = new ArrayList<>();
        for (String call : listener.calls) {
            if (call.startsWith("result")) {
                results.add(call);
            }
        }
        return results;
    }

    /**
     * Counts the /game/user_info requests the stub recorded whose game_id matches. Comparing two
     * counts shows that a new query was sent.
     */
    static int asked(String gameId) {
        int n = 0;
        for (StubServer.Recorded request : stub.requests("/game/user_info")) {
            n += gameId.equals(request.param("game_id")) ? 1 : 0;
        }
        return n;
    }

    /**
     * Runs after each test and also mid-test between sessions. It turns debug mode off with a zero
     * interval, gives display back to the SDK's own UI, logs out, and drains the looper so the
     * logout's posted work finishes before the next session.
     */
    @After
    public void logOut() {
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        addicted.enableDebugMode(false, 0);
        addicted.setCanShowUI(true, null);
        KwaiAPIFactory.onLogout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The certification page the game's activity started, created. */
    static ActivityController<UserCertificationActivity> page(Activity host) throws Exception {
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UserCertificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserCertificationActivity.class, intent).setup();
    }

    static View view(Activity activity, String id) {
        // Looks the id up by name through resources at run time, the same way for pages, dialogs
        // and activities.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    @Test
    public void freshLoginOpensTheForcedPageAndItsAnswerReachesTheGame() throws Exception {
        // Certification is forced, so the login's own check opens the page, and the listener
        // registered before the login receives the answer.
        forceCertification(true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        RealName realName = new RealName();
        // Before a login the request is dropped quietly; the listener stays for the login's check
        UserPlugin.getInstance().startRealNameRegister(realName);
        signIn("u1");
        UserCertificationActivity page = page(game).get();
        // A forced page hides its close button, and a click on the root view must not finish it
        // either.
        assertEquals(View.GONE, view(page, "close_btn").getVisibility());
        view(page, "root_view").performClick();
        assertFalse(page.isFinishing());

        WebView web = (WebView) view(page, "webview");
        // Hands the page's WebViewClient the callback URL the stub builds for u1, as the web page
        // would load it. The page handles it, reports verified, and then finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, stub.identity().identify("u1", "110", false));
        idleUntil(() -> realName.calls.contains("verified"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void certifiedUserIsVerifiedWithoutThePageAndACancelFails() throws Exception {
        // Certification is not forced and u3 is certified on the stub. Registering after login
        // therefore verifies without starting any page.
        forceCertification(false);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        stub.identity().setUser("u3", true, true);
        signIn("u3");
        RealName realName = new RealName();
        UserPlugin.getInstance().startRealNameRegister(realName);
        idleUntil(() -> realName.calls.contains("verified"));
        assertEquals(null, shadowOf(game).peekNextStartedActivity());

        // u2 gets no setUser here, so its registration opens the page. Unforced, the page shows
        // its close button, and a click fails the request with code -101.
        signIn("u2");
        RealName cancelled = new RealName();
        UserPlugin.getInstance().startRealNameRegister(cancelled);
        UserCertificationActivity page = page(game).get();
        view(page, "close_btn").performClick();
        idleUntil(() -> cancelled.calls.contains("failed -101 [-101] cancel by user"));
    }

    @Test
    public void adultQueryAnswersTheStatusAndAServerErrorIsNotNotAdult() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        stub.identity().setUser("u4", true, true);
        RealName realName = new RealName();
        UserPlugin.getInstance().startRealNameRegister(realName);
        signIn("u4");
        // The anti-addiction query answers through the same realName listener as an onVerifyResult
        // call. The wait ends at the first such result.
        KwaiSDK.queryAntiAddiction();
        idleUntil(() -> !results(realName).isEmpty());

        // a server error keeps the stored adult status (it was cached and reported as not adult)
        stub.identity().setError(500);
        // Snapshot taken first, so the wait below ends only after the stub has received the new,
        // failing query.
        int asked = asked("u4");
        KwaiSDK.queryAntiAddiction();
        idleUntil(() -> asked("u4") > asked);
        // The sleep and idle give the failed response time to arrive and be handled before the
        // results are checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // the login's queries and both of the game's answer the same listener
        for (String result : results(realName)) {
            // Every result, including any produced after the 500 error, must carry status 2, so
            // the error never changes the reported status.
            assertEquals("result {\"status\":\"2\"}", result);
        }
        // Clears the error so that later tests get normal answers from the shared stub.
        stub.identity().setError(0);
    }

    /** Today's play time as an earlier session left it saved. */
    static void playedToday(String gameId, long millis) {
        // refreshDate stamps the record with today, so it counts as today's play.
        // limitsByAgeAndTheDayRollOver writes a record for yesterday by hand to get the opposite
        // case.
        PlayTimeRecord record = new PlayTimeRecord();
        record.refreshDate();
        record.setPlayTime(millis);
        SharedPrefsUtil.saveUserGameTime(RuntimeEnvironment.getApplication(), gameId, record.toJson().toString(),
                CertificationManager.appId);
    }

    /**
     * Sets the shadow's active network (null means none) and broadcasts CONNECTIVITY_ACTION so
     * that registered receivers react. It then drains the looper so they have run before the
     * method returns.
     */
    static void network(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionWithoutUiReportsTheLimitPausesOffNetworkAndGoesOffline() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        List<String> changes = new ArrayList<>();
        // With UI off, each status change arrives here as status, today's play time in ms, and the
        // adult flag.
        addicted.setCanShowUI(false, (status, info) -> changes.add(status + " " + info.todayPlayTime + " " + info.adult));
        // a one-second tick, so a unit of play is a minute
        addicted.enableDebugMode(true, 1);
        stub.identity().setUser("u5", true, false);
        // a minor ten ticks short of the daily 6 units
        playedToday("u5", 6 * 60000 - 10000);
        signIn("u5");
        // The current network is saved before going offline so that it can be restored afterwards.
        NetworkInfo wifi = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        // Over 2.5 s offline, about two ticks, the played time must not move and no change may be
        // reported.
        long played = GamingTimer.getInstance().getPlayedTime();
        Thread.sleep(2500);
        assertEquals(played, GamingTimer.getInstance().getPlayedTime());
        assertEquals("[]", changes.toString());

        network(wifi);
        idleUntil(() -> !changes.isEmpty());
        // Back online, the ten remaining ticks run: 350000 + 10 × 1000 = 360000 ms, the 6-unit
        // limit, reported once as TOTAL_FORCE with adult false.
        assertEquals("[TOTAL_FORCE 360000 false]", changes.toString());
        assertEquals(AddictionStatus.TOTAL_FORCE, addicted.getAddictionInfo().status);

        // onGameOffline switches the status to OFFLINE with 15000 ms of rest remaining. After
        // onGameShowTip, the prefs report the game as shown for u5.
        addicted.onGameOffline();
        AddictionInfo info = addicted.getAddictionInfo();
        assertEquals(AddictionStatus.OFFLINE, info.status);
        assertEquals(15000, info.restRemainTime);
        addicted.onGameShowTip();
        assertTrue(SharedPrefsUtil.isGameShow(RuntimeEnvironment.getApplication(), "u5", CertificationManager.appId));
    }

    @Test
    public void minorOverTheDailyLimitIsWarnedLoggedOutAndKeptFromTheNextLogin() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        addicted.enableDebugMode(true, 1);
        stub.identity().setUser("u6", true, false);
        // 6 × 60000 ms is exactly the minor's daily limit, so the tip shows right after the login.
        playedToday("u6", 6 * 60000);
        List<String> user = new ArrayList<>();
        AllInUserListener listener = new AllInUserListener() {
            public void onLoginSuccess(AccountModel model) { user.add("success " + model.getUid()); }
            public void onLoginFailed(int code, String msg) { user.add("failed " + code); }
            public void onLoginCancel() { user.add("cancel"); }
            public void onLogout() { user.add("logout"); }
            public void onAccountChanged(AccountModel model) { user.add("changed"); }
        };
        // Registered before signIn so that the login success reaches the game's listener.
        AllInSDKClient.login(listener, null);
        signIn("u6");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TipDialog);
        Dialog tip = ShadowDialog.getLatestDialog();
        // The game hears of the login before the tip appears. Pressing ok_tv on the tip must then
        // end in onLogout.
        assertEquals("[success u6]", user.toString());
        tip.findViewById(tip.getContext().getResources().getIdentifier("ok_tv", "id", game.get().getPackageName())).performClick();
        idleUntil(() -> user.contains("logout"));

        // the next login within the rest window does not reach the game
        KwaiAPIFactory.onLogout();
        signIn("u6");
        // Waits for a new TipDialog rather than the one already clicked. The user list must then
        // gain no second success, so this login never reached the game.
        idleUntil(() -> ShadowDialog.getLatestDialog() != tip && ShadowDialog.getLatestDialog() instanceof TipDialog);
        assertEquals("[success u6, logout]", user.toString());
    }

    /** Signs a user in with the SDK's UI off and collects the status changes. */
    static List<String> session(String gameId, boolean adult, long playedToday) {
        // Order matters: the callback, the one-second tick and the day's play time are all in
        // place before signIn, so the first tick sees them. A negative playedToday skips the save
        // and keeps whatever record the caller stored.
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        List<String> changes = new ArrayList<>();
        addicted.setCanShowUI(false, (status, info) -> changes.add(status + " " + info.todayPlayTime + " " + info.adult));
        addicted.enableDebugMode(true, 1);
        stub.identity().setUser(gameId, true, adult);
        if (playedToday >= 0) {
            playedToday(gameId, playedToday);
        }
        signIn(gameId);
        return changes;
    }

    @Test
    public void limitsByAgeAndTheDayRollOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(GameActivity.class).setup();
        // an adult is forced at exactly 8 units, and at 9 only logged
        List<String> changes = session("a8", true, 8 * 60000 - 1000);
        // 8 × 60000 − 1000 = 479000 ms plus one tick is 480000 ms, the adult limit, reported as
        // TOTAL_FORCE.
        idleUntil(() -> !changes.isEmpty());
        assertEquals("[TOTAL_FORCE 480000 true]", changes.toString());
        logOut();
        List<String> nine = session("a9", true, 9 * 60000 - 1000);
        // From 539000 ms the timer runs past 9 × 60000 + 1000 = 541000 ms while no change is
        // reported.
        idleUntil(() -> GamingTimer.getInstance().getPlayedTime() >= 9 * 60000 + 1000);
        assertEquals("[]", nine.toString());
        logOut();

        // yesterday's force and play time: a new day starts at NORMAL and counts from zero
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        SharedPrefsUtil.saveUserGameTime(app, "m1", "{\"date\":\"" + yesterday + "\",\"play_time\":420000}",
                CertificationManager.appId);
        SharedPrefsUtil.saveLastStatus(app, "m1", "TOTAL_FORCE", CertificationManager.appId);
        SharedPrefsUtil.saveGameShow(app, "m1", false, CertificationManager.appId);
        SharedPrefsUtil.saveGameShowLastTime(app, "m1", yesterday, CertificationManager.appId);
        // -1 leaves the hand-written record for yesterday in place.
        session("m1", false, -1);
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        idleUntil(() -> addicted.getAddictionInfo().todayPlayTime > 0);
        assertEquals(AddictionStatus.NORMAL, addicted.getAddictionInfo().status);
        // A delta of 1000 accepts 0 to 2000 ms, so the count restarted near zero rather than from
        // yesterday's 420000.
        assertEquals(1000, addicted.getAddictionInfo().todayPlayTime, 1000);
        assertTrue(SharedPrefsUtil.isGameShow(app, "m1", CertificationManager.appId));

        // another user's force from an earlier day is reset too, after m1 has seen today
        SharedPrefsUtil.saveLastStatus(app, "m3", "TOTAL_FORCE", CertificationManager.appId);
        SharedPrefsUtil.saveGameShow(app, "m3", false, CertificationManager.appId);
        logOut();
        session("m3", false, -1);
        idleUntil(() -> addicted.getAddictionInfo().todayPlayTime > 0);
        assertEquals(AddictionStatus.NORMAL, addicted.getAddictionInfo().status);
        assertTrue(SharedPrefsUtil.isGameShow(app, "m3", CertificationManager.appId));
    }

    @Test
    public void aSessionWarningLeavesTheLogoutTipOpen() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        IAddicted addicted = PluginsManager.getInstance().getPlugin(IAddicted.class);
        addicted.enableDebugMode(true, 1);
        // an adult past the daily 16 units gets a logout tip on the first tick
        stub.identity().setUser("a7", true, true);
        // The adult flag is saved to the prefs as well as set on the stub.
        SharedPrefsUtil.saveIsAdults(app, "a7", true, CertificationManager.appId);
        playedToday("a7", 16 * 60000);
        List<String> user = new ArrayList<>();
        AllInSDKClient.login(new AllInUserListener() {
            public void onLoginSuccess(AccountModel model) { }
            public void onLoginFailed(int code, String msg) { }
            public void onLoginCancel() { }
            public void onLogout() { user.add("logout"); }
            public void onAccountChanged(AccountModel model) { }
        }, null);
        signIn("a7");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TipDialog);
        Dialog tip = ShadowDialog.getLatestDialog();
        // the session reaches the 3-unit warning on the next tick
        Field total = GamingTimer.class.getDeclaredField("totalTime");
        total.setAccessible(true);
        synchronized (GamingTimer.getInstance()) {
            total.setLong(GamingTimer.getInstance(), 3 * 60000 - 1000);
        }
        idleUntil(() -> GamingTimer.getInstance().getTotalTime() >= 3 * 60000);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The session warning must not dismiss or replace the logout tip, and that tip's ok button
        // still logs the user out.
        assertTrue(tip.isShowing());
        tip.findViewById(tip.getContext().getResources().getIdentifier("ok_tv", "id", game.get().getPackageName())).performClick();
        idleUntil(() -> user.contains("logout"));
    }

    @Test
    public void backgroundPausesForegroundResumesAndLogoutEndsTheSession() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // A minor with zero play saved for today.
        session("m2", false, 0);
        idleUntil(() -> GamingTimer.getInstance().getTotalTime() > 0);
        // Pausing and stopping the game's activity stops the count, so the total stays fixed over
        // 2.5 s.
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        long played = GamingTimer.getInstance().getTotalTime();
        Thread.sleep(2500);
        assertEquals(played, GamingTimer.getInstance().getTotalTime());

        // Resuming the activity restarts the count from where it stopped.
        game.start().resume();
        idleUntil(() -> GamingTimer.getInstance().getTotalTime() > played);
        logOut();
        // logOut resets the total to 0. It is still 0 after 1.5 s, longer than a tick, so no
        // counting continues after logout.
        assertEquals(0, GamingTimer.getInstance().getTotalTime());
        Thread.sleep(1500);
        assertEquals(0, GamingTimer.getInstance().getTotalTime());
    }
}
