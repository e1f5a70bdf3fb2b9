/*
 * Drives the signed-in float on GameActivity through Robolectric with native graphics, so the icon
 * can be drawn into a bitmap and its pixels read. A StubServer started once per class serves the
 * framework's options with feedback enabled, and its URL reaches the SDK through the
 * allin.server.url system property. Before each test every float and the shared FloatWindow.state
 * are cleared, a fresh activity is built and sign-in is reported. Tests read the float's position
 * and size from its root view's WindowManager.LayoutParams and feed it touches as MotionEvents
 * dispatched to that root view, so every expected value is written in pixels in terms of size.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.ScreenUtil;
import com.kwai.opensdk.dispatch.FloatTrashView;
import com.kwai.opensdk.dispatch.FloatWindow;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import stubs.StubServer;

/** The account-centre float on the game's screens, once the player is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatWindowTest {
    /**
     * One token serves both the sign-in and the login listeners in the red-dot test, so both carry
     * the same game id and token.
     */
    private static final GameToken TOKEN = new GameToken("g1", "t1", "s1", false, false);
    private static StubServer stub;
    private ActivityController<GameActivity> game;
    /**
     * The icon's side in pixels, 50 dp converted for this activity's density; expected positions
     * are written in terms of it.
     */
    private int size;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        stub.framework().setOption("feedback_enable", true);
        // Set only after the stub is up so the SDK's server calls go to its URL; cleared at class
        // end so later test classes do not see it.
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /** Signed in to the channel, as its handler activity leaves it after a login; no float yet. */
    @Before
    public void signIn() {
        // Floats and the static state outlive a test, so both are reset first; without this a
        // float closed or moved earlier would change whether and where this one shows.
        FloatWindow.dismissAll();
        FloatWindow.state = null;
        game = Robolectric.buildActivity(GameActivity.class).setup();
        KwaiAPIFactory.setGameToken(TOKEN);
        KwaiAPIFactory.onLoginSuccess();
        size = DensityUtil.dp2px(game.get(), 50);
    }

    private static WindowManager.LayoutParams at(FloatWindow window) {
        // The content view sits in a root view added to the window manager, and that root's params
        // carry the float's x, y and width.
        return (WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams();
    }

    private static void touch(FloatWindow window, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, so how the SDK times a drag depends only
        // on the real sleeps between calls.
        window.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Press, then move after the 100 ms that make a move a drag. */
    private static void drag(FloatWindow window, int x, int y) throws InterruptedException {
        // The press lands 10 px inside the icon's top-left corner; the 150 ms sleep leaves margin
        // over the 100 ms drag threshold.
        touch(window, MotionEvent.ACTION_DOWN, at(window).x + 10, at(window).y + 10);
        Thread.sleep(150);
        touch(window, MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void shownAtTheConfiguredCornerOnResumeAndHiddenOnPause() {
        game.pause().resume();
        FloatWindow window = FloatWindow.forActivity(game.get());
        assertTrue(window.isShowing());
        // kwai_float_view_location 2 is the top right, under the status bar
        assertEquals(FloatWindow.getScreenWidth(game.get()) - size, at(window).x);
        assertEquals(ScreenUtil.getStatusBarHeight(game.get()), at(window).y);
        assertEquals(size, at(window).width);

        game.pause();
        assertFalse(window.isShowing());
    }

    @Test
    public void anIdleIconFadesHalfSizeAgainstItsEdgeAndOtherScreensShowItThere() {
        game.pause().resume();
        FloatWindow window = FloatWindow.forActivity(game.get());
        // Half the icon hangs past the right edge: with width 1080 and size 100 the expected x is
        // 1030 and the window width becomes 50.
        int x = FloatWindow.getScreenWidth(game.get()) - size / 2;
        // Six seconds of idle main-looper time with no touches are taken to be enough for the icon
        // to shrink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(x, at(window).x);
        assertEquals(size / 2, at(window).width);

        // A second activity built after the shrink picks up the shared position: the same edge x
        // and the top just under the status bar.
        FloatWindow other = FloatWindow.forActivity(Robolectric.buildActivity(GameActivity.class).setup().get());
        assertTrue(other.isShowing());
        assertEquals(x, at(other).x);
        assertEquals(ScreenUtil.getStatusBarHeight(game.get()), at(other).y);
    }

    @Test
    public void aTapOpensTheUserCentre() {
        game.pause().resume();
        FloatWindow window = FloatWindow.forActivity(game.get());
        // The icon's centre; down and up at one point with no wait between them count as a tap,
        // not a drag.
        int x = at(window).x + size / 2;
        int y = at(window).y + size / 2;
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);

        Intent page = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(KwaiWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The started intent carries the request code, title and URL to the web page; the URL
        // passes the game id and token from TOKEN, with the user-centre address percent-encoded as
        // redirect_uri.
        assertEquals(1003, page.getIntExtra("extra_request_code", 0));
        assertEquals("个人中心", page.getStringExtra("extra_title"));
        assertEquals("https://api.videoapp.example/game/redirect?app_id=example_app_id&game_id=g1&game_token=t1"
                + "&redirect_uri=https%3A%2F%2Fapi.videoapp.example%2Fweb%2Fapp%2Fuser%2Fcenter%3FhasChange%3D1", page.getStringExtra("extra_url"));
    }

    @Test
    public void aDragFollowsTheFingerAndSnapsToTheNearerEdge() throws Exception {
        game.pause().resume();
        FloatWindow window = FloatWindow.forActivity(game.get());
        int width = FloatWindow.getScreenWidth(game.get());

        drag(window, 100, 200);
        // While dragging, the icon centres on the finger: at (100, 200) with size 100 the window
        // sits at (50, 150).
        assertEquals(100 - size / 2, at(window).x);
        assertEquals(200 - size / 2, at(window).y);
        touch(window, MotionEvent.ACTION_UP, 100, 200);
        // On release x snaps to the nearer side; 100 is in the left half, so x becomes 0 while y
        // stays.
        assertEquals(0, at(window).x);
        assertEquals(200 - size / 2, at(window).y);

        // Ten pixels past the middle is nearer the right side, so the release snaps x to width
        // minus size.
        drag(window, width / 2 + 10, 300);
        touch(window, MotionEvent.ACTION_UP, width / 2 + 10, 300);
        assertEquals(width - size, at(window).x);
        assertEquals(300 - size / 2, at(window).y);
        // no tap: the user centre stays closed
        assertEquals(null, shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void aDropOnTheTrashClosesEveryFloatForGood() throws Exception {
        ActivityController<GameActivity> other = Robolectric.buildActivity(GameActivity.class).setup();
        game.pause().resume();
        FloatWindow first = FloatWindow.forActivity(game.get());
        FloatWindow second = FloatWindow.forActivity(other.get());
        assertTrue(first.isShowing() && second.isShowing());

        // Dragging the second float shows the trash view on its activity; idling the looper lets
        // it be added before it is looked up as the decor view's last child.
        drag(second, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) other.get().getWindow().getDecorView();
        FloatTrashView trash = (FloatTrashView) decor.getChildAt(decor.getChildCount() - 1);
        int[] bin = new int[2];
        View close = ResourceUtil.findChildViewByName(other.get(), trash, "close_iv");
        close.getLocationOnScreen(bin);
        // Moving onto the close icon, 5 px inside its top-left corner, and lifting there drops the
        // float on the trash.
        touch(second, MotionEvent.ACTION_MOVE, bin[0] + 5, bin[1] + 5);
        touch(second, MotionEvent.ACTION_UP, bin[0] + 5, bin[1] + 5);

        // The drop on one activity closes the float on the other too, and the resumes below show
        // both stay closed.
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
        game.pause().resume();
        other.pause().resume();
        assertFalse(FloatWindow.forActivity(game.get()).isShowing());
        assertFalse(FloatWindow.forActivity(other.get()).isShowing());
    }

    /** The colour of kwai_sdk_person_red. */
    private static final int RED_DOT = 0xffff3b30;

    /** The icon's top-right corner, where the red dot is drawn. */
    private int cornerPixel(FloatWindow window) {
        // Drawn into a size-by-size bitmap; the pixel 8 px in from the top-right corner lies on
        // the red dot.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        window.getContentView().draw(new Canvas(bitmap));
        return bitmap.getPixel(size - 8, 8);
    }

    @Test
    public void aRedDotWhenTheFeedbackStatusHasANewReply() throws Exception {
        // The framework's options arrive in the background, so feedback is switched on only once
        // the config reports it enabled, then the stub is told a reply is waiting.
        TestChannel.await(() -> ConfigManager.isFeedbackEnabled());
        AllInFeedBackClient.setFeedBackEnabled(true);
        stub.framework().setFeedbackHasNew(true);
        game.pause().resume();
        FloatWindow window = FloatWindow.forActivity(game.get());
        // Laid out by hand so drawing into the bitmap has a size; before the sign-in reaches the
        // framework the corner must not be red.
        window.getContentView().layout(0, 0, size, size);
        assertNotEquals(RED_DOT, cornerPixel(window));

        // The channel hands the sign-in to the framework, which then asks the feedback status
        for (ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
            listener.onSuccess(TOKEN);
        }
        // The status request must reach the stub within 10 s; then the looper is run until the
        // redrawn corner turns red.
        stub.awaitRequest("/game/feedback/has-new", 10000);
        TestChannel.await(() -> cornerPixel(window) == RED_DOT);
    }
}
