/*
 * Tests three small common utilities under Robolectric at xhdpi density, without the test game
 * application: how LogUtil routes its output, DensityUtil's conversions when no context is set,
 * and HttpUtil posts with a null or empty parameter map. The LogUtil test depends on order: the
 * first log goes out before any logger is set, and after setLogger every form must reach that
 * logger and none the Android log.
 */
package com.kwai.opensdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.dispatch.PersonIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CommonUtilTest {

    @Test
    public void logUtilWritesToAndroidLogUntilALoggerIsGivenThenForwardsEachForm() {
        LogUtil.error("early", "before init");
        // ShadowLog keeps what went to android.util.Log, so the tag's first entry shows error went
        // there at ERROR level.
        ShadowLog.LogItem early = ShadowLog.getLogsForTag("early").get(0);
        assertEquals(Log.ERROR, early.type);
        assertEquals("before init", early.msg);

        final List<String> got = new ArrayList<>();
        LogUtil.setLogger(new ILog() {
            public void v(String tag, String msg) { got.add("v " + msg); }
            public void d(String tag, String msg) { got.add("d " + msg); }
            public void i(String tag, String msg) { got.add("i " + msg); }
            public void w(String tag, String msg) { got.add("w " + msg); }
            public void e(String tag, String msg) { got.add("e " + msg); }
        });
        // Each alias lands on one level: d and debug on d; i, info and log on i; e, error and
        // logError on e.
        LogUtil.d("t", "d");
        LogUtil.debug("t", "debug");
        LogUtil.i("t", "i");
        LogUtil.info("t", "info");
        LogUtil.log("t", "log");
        LogUtil.e("t", "e");
        LogUtil.error("t", "error");
        LogUtil.logError("t", "logError");
        assertEquals(Arrays.asList("d d", "d debug", "i i", "i info", "i log", "e e", "e error", "e logError"), got);
        // Once a logger is set, nothing for the tag reaches the Android log.
        assertTrue(ShadowLog.getLogsForTag("t").isEmpty());
    }

    @Test
    public void densityUtilNeedsNoContextAsThePersonIconLoadsBeforeInit() {
        assertNull(KwaiAPIFactory.getContext());
        // the icon's 2dp margin is computed as its class loads
        new PersonIconView(RuntimeEnvironment.getApplication());
        // xhdpi means a density of 2, so 2 dp gives 4 px without a context and 27.5 dp gives 55 px
        // with one.
        assertEquals(4, DensityUtil.dp2px(null, 2));
        assertEquals(55, DensityUtil.dipToPx(RuntimeEnvironment.getApplication(), 27.5f));
    }

    @Test
    public void postsWithoutParamsStillGoOut() {
        GlobalConfig.setListener(null);
        StubServer stub = StubServer.start();
        try {
            // Both a null and an empty parameter map must still send a POST.
            HttpUtil.postForm(stub.url() + "/form", null, null);
            HttpUtil.postFormJson(stub.url() + "/json", new HashMap<String, String>(), null);
            assertEquals("POST", stub.lastRequest("/form").method);
            assertEquals("POST", stub.lastRequest("/json").method);
        } finally {
            stub.stop();
        }
    }
}
