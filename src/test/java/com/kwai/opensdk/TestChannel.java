/*
 * Test helpers for the channel SDK: init sets it up on the Robolectric application with the
 * example app id and a config listener, and await polls a condition while draining the main
 * looper. The listener turns off certification, anti-addiction and following, gives a fixed device
 * id, returns no JS bridge and ignores statistics and adult results. Its HTTP proxy forwards every
 * call to OkHttpManager.HttpProxyImpl, so the channel's requests go out through the same client
 * the framework uses.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.globalconfig.HttpProxy;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the channel SDK as the "ks" bridge does: the example's settings (tourists allowed, no
 * debug) and its HTTP through the framework's client, so the server setting applies.
 */
public final class TestChannel {
    public static final String APP_ID = "example_app_id";
    public static final String DEVICE_ID = "test-device";

    private TestChannel() {
    }

    public static void init() {
        // The three booleans and the null follow the example's settings named above; the app id is
        // the one later tests expect in request parameters.
        KwaiAPIFactory.init(RuntimeEnvironment.getApplication(), APP_ID, true, false, false, null,
                new GlobalConfigListener() {
                    public boolean isCertForce() { return false; }
                    public boolean needAntiAddiction() { return false; }
                    public boolean needFollowing() { return false; }
                    public boolean isCertRequired() { return false; }
                    public boolean isTestEnv() { return false; }
                    public String getDeviceId() { return DEVICE_ID; }
                    public void onGetAdultResult(int result) { }
                    public JSBridgeProxy getJsBridgeProxy() { return null; }
                    public void onStatistics(String eventName, Map<String, String> params) { }

                    // A new proxy is built on each call; it holds no state, so this costs only an
                    // allocation.
                    public HttpProxy getHttpProxy() {
                        return new HttpProxy() {
                            public String get(String url, Map<String, String> params, Map<String, String> headers) {
                                return OkHttpManager.HttpProxyImpl.get(url, params, headers);
                            }

                            // postFrom forwards to postForm and postFormJSON to postJsonMap, each
                            // passing url, params and headers through unchanged.
                            public String postFrom(String url, Map<String, String> params, Map<String, String> headers) {
                                return OkHttpManager.HttpProxyImpl.postForm(url, params, headers);
                            }

                            public String postFormJSON(String url, Map<String, String> params, Map<String, String> headers) {
                                return OkHttpManager.HttpProxyImpl.postJsonMap(url, params, headers);
                            }
                        };
                    }
                });
    }

    /** Runs the main looper until done, for work the SDK hands to background threads. */
    public static void await(Callable<Boolean> done) throws Exception {
        // A ten-second wall-clock limit; each pass idles the main looper first so posted callbacks
        // run before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // An exception thrown by the condition is not caught and ends the wait at once.
            if (done.call()) {
                return;
            }
            // Failing here ends the test with "timed out" instead of looping forever; the 20 ms
            // sleep gives background threads time between passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
