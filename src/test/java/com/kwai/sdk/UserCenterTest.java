/*
 * Robolectric tests of the user centre as the game opens it. Before each test the game activity is
 * built and storage permission is granted. signIn stands in for a channel login: it stores a
 * GameToken, then passes that token to every registered login listener. The first test checks that
 * the account centre refuses with code 2004 while no one is signed in, and that after signIn it
 * starts the web view activity. The second test builds that activity from the started intent and
 * checks its page, its cookies, how links are routed, and its back button.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestChannel;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.login.LoginPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The channel's user centre, opened by the game, and its page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class UserCenterTest {
    /**
     * The expected page address. Its game_id and game_token are the g1 and t1 that signIn stores,
     * and it carries the user-centre address percent-encoded as redirect_uri. Both tests compare
     * against it exactly, so changing signIn's token values breaks them.
     */
    private static final String URL = "https://api.videoapp.example/game/redirect?app_id=example_app_id&game_id=g1"
            + "&game_token=t1&redirect_uri=https%3A%2F%2Fapi.videoapp.example%2Fweb%2Fapp%2Fuser%2Fcenter%3FhasChange%3D1";
    private GameActivity game;

    /** The game's screen is up and the player allows storage when the login asks. */
    @Before
    public void openTheGame() {
        // setup() drives the activity through create, start and resume, so it can start other
        // activities whose intents the tests read through shadowOf(game).
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The channel keeps the token and hands the sign-in to its listeners, KwaiSDK's among them. */
    private static void signIn() {
        // Only the first two values reach the checks, as game_id and game_token in URL and in the
        // cookies.
        GameToken token = new GameToken("g1", "t1", "s1", false, false);
        // The token is stored before any listener hears of it, so listeners that read it back from
        // the factory already find it.
        KwaiAPIFactory.setGameToken(token);
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(token);
        }
    }

    @Test
    public void theAccountCentreWantsASignInThenOpensTheUserCentre() throws Exception {
        // Logs off, then waits for the game id to be cleared, so the plugin sees no signed-in user
        // when the account centre is asked for.
        KwaiSDK.logoff();
        TestChannel.await(() -> TextUtils.isEmpty(AllInSDKClient.getGameId()));
        KwaiSDKTest.User user = new KwaiSDKTest.User();
        AllInSDKClient.login(user, null);
        // The plugin is cast to IUserImpl so showAccountCenter can be called on it directly.
        IUserImpl plugin = (IUserImpl) PluginsManager.getInstance().getPlugin(IUser.class);
        plugin.showAccountCenter(game);
        // The refusal arrives through the user's callback, so the test waits for it before
        // checking.
        TestChannel.await(() -> !user.calls.isEmpty());
        assertEquals("[failed 2004 not login]", user.calls.toString());
        // A refusal starts no page.
        assertNull(shadowOf(game).getNextStartedActivity());

        signIn();
        // Once signed in, the same call starts the page at once, with no wait needed before
        // reading the intent.
        plugin.showAccountCenter(game);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(KwaiWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1003, page.getIntExtra("extra_request_code", 0));
        assertEquals("个人中心", page.getStringExtra("extra_title"));
        assertEquals(URL, page.getStringExtra("extra_url"));
    }

    /**
     * Looks a view up by its resource name in the activity's own package, so the test needs no
     * compiled R constants.
     */
    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void theUserCentrePageItsLinksAndItsBridge() {
        signIn();
        KwaiSDK.showUserCenter(game);
        // Building the activity from the intent the game started means its extras (title, address)
        // drive the page under test.
        KwaiWebViewActivity centre = Robolectric.buildActivity(KwaiWebViewActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = (WebView) view(centre, "webview");
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("个人中心", ((TextView) view(centre, "title_tv")).getText().toString());
        // its host is one the bridge trusts, so the page has the game's cookies
        assertEquals("game_id=g1; game_token=t1; app_id=example_app_id", CookieManager.getInstance().getCookie(URL));

        // the page's bridge calls go through KwaiSDK to the framework's bridge
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jsbridge://setTopRightBtnStyle?hasNew=1"));
        // A bridge call with hasNew=1 shows the red dot.
        assertEquals(View.VISIBLE, view(centre, "red_dot_iv").getVisibility());
        // other links are the page's own
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.videoapp.example/web/app/faq"));

        // switch account: the login page; bind: the bind page
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.kwai.game.sdk://login"));
        // Each custom-scheme link is taken over and pushes a page, and peek shows the newest one.
        assertTrue(PageManager.getInstance().peek() instanceof LoginPage);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.kwai.game.sdk://bind"));
        assertTrue(PageManager.getInstance().peek() instanceof BindActivity);

        // Back finishes the page without a result, so the game sees RESULT_CANCELED.
        view(centre, "back_iv").performClick();
        assertTrue(centre.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(centre).getResultCode());
    }
}
