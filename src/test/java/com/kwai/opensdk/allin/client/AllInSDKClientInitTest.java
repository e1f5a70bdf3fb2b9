/*
 * Calls AllInSDKClient's init entry points on the game application and records each listener
 * callback as a string, so one assertion checks both the order and the content of what init
 * reported. Recorder is also used by InitWithoutApplicationTest in the same package.
 */
package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class AllInSDKClientInitTest {

    /**
     * A success is recorded as "success" plus its message and a failure as its code and message,
     * in arrival order; shouldRetry always answers false.
     */
    static class Recorder implements AllInInitListener {
        final List<String> calls = new ArrayList<>();

        public void onFailed(int code, String message) { calls.add(code + " " + message); }
        public void onSuccess(String msg) { calls.add("success " + msg); }
        public boolean shouldRetry() { return false; }
    }

    @Test
    public void initSucceedsWithTheKsChannel() {
        Recorder recorder = new Recorder();
        // Plugin ids 1 and 2 both initialise; init and initWithUpgrade each report success with
        // the message ks, which gives two entries.
        AllInSDKClient.init(recorder, "cp_app", new int[]{1, 2});
        AllInSDKClient.initWithUpgrade(true, recorder, "cp_app", null, null);
        assertEquals("[success ks, success ks]", recorder.calls.toString());
    }

    @Test
    public void initReportsThePluginsThatFailed() {
        Recorder recorder = new Recorder();
        // Adding plugin id 7 turns the result into one failure with code 1002 that lists the ids
        // that failed, and no success entry follows.
        AllInSDKClient.init(recorder, "cp_app", new int[]{1, 2, 7});
        assertEquals("[1002 The following plugs initialization failed:[7]]", recorder.calls.toString());

        // The manifest's version passes the check; a missing key reads as missing, not "null".
        assertEquals("1.4.11", AllInSdkUtil.getMetaData("ALLIN_VERSION_NAME"));
        assertNull(AllInSdkUtil.getMetaData("NO_SUCH_KEY"));
    }

    @Test
    public void badArgumentsAreRefused() {
        // Each refusal is thrown as IllegalArgumentException rather than reported to a listener: a
        // null listener for init, and an empty or a null map for setGameConfig.
        try {
            AllInSDKClient.init(null, "cp_app", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            AllInSDKClient.setGameConfig(Collections.<String, String>emptyMap());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            AllInSDKClient.setGameConfig(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
