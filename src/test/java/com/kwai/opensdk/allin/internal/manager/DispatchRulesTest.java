/*
 * Checks the rule TaskDispatchManager applies before calling a registered DispatchTask's
 * onForeground: a foreground dispatches only when more than twenty minutes have passed since the
 * previous foreground, not since the previous dispatch. The test registers a task that drops a
 * marker into a blocking queue. It then drives one activity through stop and restart cycles while
 * moving Robolectric's system clock, and polls the queue after each resume.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.kwai.opensdk.allin.TestGameApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * TaskDispatchManager runs on Robolectric's clock (instrumented), so the test can move time on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class,
        instrumentedPackages = "com.kwai.opensdk.allin.internal.manager.TaskDispatchManager")
public class DispatchRulesTest {

    @Test
    public void foregroundDispatchesOnlyMoreThanTwentyMinutesAfterTheLastForeground() throws Exception {
        // A blocking queue with timed polls lets the test wait for a dispatch that need not arrive
        // on the test thread; poll returns null when none came in time.
        BlockingQueue<String> foregrounds = new LinkedBlockingQueue<>();
        // Registers on the manager's static task list, which the dispatch rule walks on every
        // qualifying foreground.
        TaskDispatchManager.getTasks().add(new TaskDispatchManager.DispatchTask() {
            @Override
            public void onForeground() {
                foregrounds.add("foreground");
            }
        });
        // A device has been up for a while when the game starts
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("foreground", foregrounds.poll(5, TimeUnit.SECONDS));

        game.pause().stop();
        // 19 minutes is under the threshold, so this resume must not dispatch; the 500 ms poll
        // returning null shows no call came.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(19));
        game.restart().resume();
        assertNull(foregrounds.poll(500, TimeUnit.MILLISECONDS));

        // 38 minutes since the last dispatch, but 19 since the last foreground
        game.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(19));
        game.restart().resume();
        assertNull(foregrounds.poll(500, TimeUnit.MILLISECONDS));

        game.pause().stop();
        // 21 minutes since the previous foreground crosses the threshold again; the earlier gaps
        // of 19 and 19 add nothing, because only the gap since the last foreground counts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
        game.restart().resume();
        assertEquals("foreground", foregrounds.poll(5, TimeUnit.SECONDS));
    }
}
