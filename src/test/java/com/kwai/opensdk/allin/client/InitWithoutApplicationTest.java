/*
 * Runs without the test application, so init has no Application and must report failure code 1002
 * through the listener rather than throw.
 */
package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's Application does not start the SDK here, so init runs without one. */
@RunWith(RobolectricTestRunner.class)
public class InitWithoutApplicationTest {

    @Test
    public void initWithoutApplicationFailsThroughTheListener() {
        AllInSDKClientInitTest.Recorder recorder = new AllInSDKClientInitTest.Recorder();
        AllInSDKClient.init(recorder, "cp_app", null);
        assertEquals("[1002 Application in null]", recorder.calls.toString());
    }
}
