/*
 * Checks in Robolectric that AllInSDKClient.onExit hides the float showing on a game activity and
 * keeps it hidden on later resumes. The activity is set up, the channel token is set and login
 * success is reported, and only then is the activity paused and resumed, because the float is
 * looked for after a resume.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.game.GameActivity;
import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.dispatch.FloatWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class ExitClosesFloatTest {

    @Test
    public void exitClosesTheFloatForGood() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Signed in to the channel, as its handler activity leaves it after a login
        KwaiAPIFactory.setGameToken(new GameToken("g1", "t1", "s1", false, false));
        KwaiAPIFactory.onLoginSuccess();
        // The float is checked only after this pause and resume, once the token and login success
        // are in place.
        game.pause().resume();
        FloatWindow shown = FloatWindow.forActivity(game.get());
        assertTrue(shown.isShowing());

        AllInSDKClient.onExit();
        assertFalse(shown.isShowing());
        // A fresh pause and resume is where a float would normally show again, so the check after
        // it proves the exit outlasts the current window.
        game.pause().resume();
        assertFalse(FloatWindow.forActivity(game.get()).isShowing());
    }
}
