/*
 * Tests login rules of the SDK under Robolectric: parsing the reply extras from the app, which
 * login the type ordinal in an intent starts, the H5 authorize page and its redirect, a login
 * reply that stores no token, and a refresh without an activity. Before each test the test channel
 * is set up and a fresh host activity is built; pages are pushed on a PageManager created for that
 * host, and later getInstance calls in the same test read that stack. Steps that finish
 * asynchronously are waited for with TestChannel.await.
 */
package com.kwai.opensdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.TestChannel;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.h5.H5LoginIntentRequest;
import com.kwai.opensdk.login.request.model.LoginIntentParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class LoginRulesTest {
    private Activity host;

    @Before
    public void start() {
        TestChannel.init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void kwaiAppReplyExtrasParse() {
        Bundle ok = new Bundle();
        ok.putString("kwai_command", "kwai.live");
        // An error code of 1 marks success; the cancelled reply below uses -1.
        ok.putInt("kwai_response_error_code", 1);
        ok.putString(LoginIntentParams.KEY_CODE, "auth-1");
        // The state is a JSON string and comes back unparsed from getExtraData.
        ok.putString(LoginIntentParams.KEY_STATE, "{\"extra_game_id\":\"g1\"}");
        ok.putString(LoginIntentParams.KEY_ACCESS_TOKEN, "access-1");
        ok.putString(LoginIntentParams.KEY_OTHER_TOKEN, "other-1");
        LoginIntentParams success = new LoginIntentParams(ok);
        assertTrue(success.isSuccess());
        assertEquals(Arrays.asList("kwai.live", "auth-1", "{\"extra_game_id\":\"g1\"}", "access-1", "other-1"),
                Arrays.asList(success.getCommand(), success.getCode(), success.getExtraData(),
                        success.getAccessToken(), success.getOtherToken()));

        Bundle cancelled = new Bundle();
        cancelled.putInt("kwai_response_error_code", -1);
        cancelled.putString("kwai_response_error_msg", "user cancelled");
        LoginIntentParams error = new LoginIntentParams(cancelled);
        assertFalse(error.isSuccess());
        assertEquals(-1, error.getErrorCode());
        assertEquals("user cancelled", error.getErrorMsg());
        // A failed reply still parses, with the missing code read as null.
        assertNull(error.getCode());
        // An empty bundle is not success either, so success needs the code 1 to be present.
        assertFalse(new LoginIntentParams(new Bundle()).isSuccess());
    }

    @Test
    public void loginTypeOrdinalInTheExtraStartsThatLogin() throws Exception {
        // APP, ordinal 0: the page stays invisible and asks the Kwai app
        Intent data = new Intent().putExtra("EXTRA_CODE_LOGIN_V2_TYPE", KwaiLoginType.APP.ordinal());
        LoginPage app = new LoginPage(host, data);
        // Pushing the page on the host's page stack starts the login, which asks the app for an
        // activity result.
        PageManager.createFor(host).push(app);
        TestChannel.await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        // Request code 0, the authorization link and the login command extra make up the request
        // to the app.
        assertEquals(0, asked.requestCode);
        assertEquals("kwai://authorization", asked.intent.getDataString());
        assertEquals("kwai.login", asked.intent.getStringExtra("kwai_command"));
        // Alpha 0 keeps the page invisible while the other app handles the login.
        assertEquals(0f, app.getView().getAlpha(), 0f);

        // H5, ordinal 1, as GameLoginRequest puts it: the authorize page goes over the login page
        KwaiAPIFactory.createApi().login(host, KwaiLoginType.H5);
        // The H5 login ends with an H5LoginIntentRequest on top of the page stack.
        TestChannel.await(() -> PageManager.getInstance().peek() instanceof H5LoginIntentRequest);
    }

    @Test
    public void authorizePageGivesTheRedirectWithRequestCode1000() {
        final List<Object> result = new ArrayList<>();
        // The page under the authorize page records the result it is handed, so the test sees what
        // the redirect delivers.
        BaseActivityPage below = new BaseActivityPage(host, new Intent()) {
            private final View view = new View(host);

            @Override
            public View getView() {
                return view;
            }

            @Override
            protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // data is read without a null check, so this page relies on getting a result
                // intent.
                result.addAll(Arrays.asList(requestCode, resultCode, data.getStringExtra("result")));
            }
        };
        PageManager.createFor(host).push(below);
        // Started with the default scopes, state and response type; the authorize page goes on top
        // of below.
        new KwaiLoginRequest(LoginScopes.getLoginScopes(), LoginScopes.loginState, LoginScopes.responseType,
                KwaiLoginType.H5).login(host);
        View page = PageManager.getInstance().peek().getView();
        // Views are looked up by resource name inside the page's view.
        assertTrue(ResourceUtil.findChildViewByName(host, page, "progressBar") instanceof ProgressBar);
        assertTrue(ResourceUtil.findChildViewByName(host, page, "back_iv") instanceof ImageView);
        WebView web = (WebView) ResourceUtil.findChildViewByName(host, page, "webview");
        // The redirect uses the host's package name as its scheme.
        String redirect = host.getPackageName() + "://login/result";
        // The loaded URL carries the app id, the code response type, state 1234, the user_info
        // scope and the redirect, in that order.
        assertEquals("https://api.service.example/oauth2/authorize?app_id=" + TestChannel.APP_ID
                + "&response_type=code&state=1234&scope=user_info&redirect_uri=" + redirect,
                shadowOf(web).getLastLoadedUrl());

        // the test plays the page: its own steps stay in it, the redirect ends it
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the web view load a step of the page itself, and no result is handed down.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.service.example/oauth2/sms"));
        assertTrue(result.isEmpty());
        // true for a URL starting with the redirect: the page hands the full URL down as the
        // result extra, with request code 1000 and RESULT_OK, and removes itself.
        assertTrue(client.shouldOverrideUrlLoading(web, redirect + "?code=c1&state=1234"));
        assertEquals(Arrays.asList(1000, Activity.RESULT_OK, redirect + "?code=c1&state=1234"), result);
        // With the authorize page gone, the page below is on top again.
        assertSame(below, PageManager.getInstance().peek());
    }

    @Test
    public void aLoginWithoutAStoredTokenStillLogsOut() {
        // Error code 1 with the local token refresh command is a successful reply that carries no
        // token.
        LoginMessage refreshed = new LoginMessage();
        refreshed.setErrorCode(1);
        refreshed.setCommand("kwai.localtoken.refresh");
        Intent intent = new Intent();
        refreshed.writeToIntent(intent);
        Activity handler = Robolectric.buildActivity(Activity.class).get();
        // The handler is given a calling activity, as an activity started by another one would
        // have.
        shadowOf(handler).setCallingActivity(new ComponentName(host, Activity.class));
        assertTrue(KwaiAPIFactory.createApi().handleIntent(intent, handler));
        assertNull(KwaiAPIFactory.getGameToken());
        // The reply counts as logged in although no game token is stored; only clearLoginCache
        // ends that state.
        assertTrue(KwaiAPIFactory.isLoggedIn());
        KwaiAPIFactory.createApi().clearLoginCache();
        assertFalse(KwaiAPIFactory.isLoggedIn());
    }

    @Test
    public void aRefreshWithoutAnActivityFailsWith1001() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        // Only failure codes are recorded; success and account switches are ignored.
        KwaiAPIFactory.createApi().addLoginListener(new ILoginListener() {
            public void onSuccess(GameToken token) { }
            public void onFail(int code, String msg) { codes.add(code); }
            public void onSwitchAccount(GameToken token) { }
        });
        GameLoginRequest request = new GameLoginRequest();
        request.setLoginType(KwaiLoginType.REFRESH);
        // With no activity the refresh fails, and the failure reaches the listener asynchronously,
        // hence the wait.
        request.tryLaunch(null);
        TestChannel.await(() -> !codes.isEmpty());
        // Exactly one failure, with code 1001, and nothing else.
        assertEquals(Arrays.asList(1001), codes);
    }
}
