package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.TestGameApp;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class CertificationTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("cert_force", true);
        stub.framework().setOption("anti_addiction", true);
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    static class RealName implements AllInRealNameListener {
        final List<String> calls = new ArrayList<>();

        public void onVerifyFailed(int code, String msg) { calls.add("failed " + code + " " + msg); }
        public void onVerifyResult(String result) { calls.add("result " + result); }
        public void onVerified() { calls.add("verified"); }
    }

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
        GameToken token = new GameToken(gameId, "t-" + gameId, "s-" + gameId, false, false);
        KwaiAPIFactory.setGameToken(token);
        KwaiAPIFactory.onLoginSuccess();
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }
    }

    static void forceCertification(boolean force) throws Exception {
        stub.framework().setOption("cert_force", force);
        new ConfigTask().onStartup();
        idleUntil(() -> ConfigManager.isCertForce() == force);
    }

    static List<String> results(RealName listener) {
        List<String> results = new ArrayList<>();
        for (String call : listener.calls) {
            if (call.startsWith("result")) {
                results.add(call);
            }
        }
        return results;
    }

    static int asked(String gameId) {
        int n = 0;
        for (StubServer.Recorded request : stub.requests("/game/user_info")) {
            n += gameId.equals(request.param("game_id")) ? 1 : 0;
        }
        return n;
    }

    @After
    public void logOut() {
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
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    @Test
    public void freshLoginOpensTheForcedPageAndItsAnswerReachesTheGame() throws Exception {
        forceCertification(true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        RealName realName = new RealName();
        // Before a login the request is dropped quietly; the listener stays for the login's check
        UserPlugin.getInstance().startRealNameRegister(realName);
        signIn("u1");
        UserCertificationActivity page = page(game).get();
        assertEquals(View.GONE, view(page, "close_btn").getVisibility());
        view(page, "root_view").performClick();
        assertFalse(page.isFinishing());

        WebView web = (WebView) view(page, "webview");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, stub.identity().identify("u1", "110", false));
        idleUntil(() -> realName.calls.contains("verified"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void certifiedUserIsVerifiedWithoutThePageAndACancelFails() throws Exception {
        forceCertification(false);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        stub.identity().setUser("u3", true, true);
        signIn("u3");
        RealName realName = new RealName();
        UserPlugin.getInstance().startRealNameRegister(realName);
        idleUntil(() -> realName.calls.contains("verified"));
        assertEquals(null, shadowOf(game).peekNextStartedActivity());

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
        // every query of the login answers the listener
        idleUntil(() -> asked("u4") > 0 && results(realName).size() == asked("u4"));
        int before = results(realName).size();
        KwaiSDK.queryAntiAddiction();
        idleUntil(() -> results(realName).size() == before + 1);
        assertEquals("result {\"status\":\"2\"}", results(realName).get(before));

        // a server error keeps the stored adult status (it was cached and reported as not adult)
        stub.identity().setError(500);
        KwaiSDK.queryAntiAddiction();
        idleUntil(() -> results(realName).size() == before + 2);
        assertEquals("result {\"status\":\"2\"}", results(realName).get(before + 1));
        stub.identity().setError(0);
    }
}
