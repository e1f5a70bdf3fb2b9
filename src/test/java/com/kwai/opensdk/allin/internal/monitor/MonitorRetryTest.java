/*
 * Checks that monitor rows survive a failed upload and are sent later by a new upload thread. The
 * test stores a few rows and points the server property at a closed address. It lets the
 * five-minute timer fire so the post fails, then restores the stub's URL. Next it waits until the
 * idle "monitor_upload" thread has ended, makes one more request, and lets the new thread post the
 * old and new rows together. The order matters: the URL must be bad only while the first timed
 * post runs.
 */
package com.kwai.opensdk.allin.internal.monitor;

import static org.junit.Assert.assertEquals;
import static com.kwai.opensdk.allin.TestGameApp.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class MonitorRetryTest {
    private static StubServer stub;

    @BeforeClass
    public static void startServers() {
        stub = StubServer.start();
        System.setProperty("allin.server.url", stub.url());
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        System.clearProperty("allin.server.url");
    }

    /**
     * The thread's name is the test's only handle on the upload thread, so this scans every live
     * thread for it.
     */
    private static boolean uploadThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("monitor_upload".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins every file in the SDK directory, so the expected log line is found whichever file it
     * was written to.
     */
    private static String sdkLog() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File log : DataUtil.getSdkDir(RuntimeEnvironment.getApplication()).listFiles()) {
            text.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void rowsOfAFailedPostAreSentByTheNextUploadThread() throws Exception {
        MonitorReporterTest.request(3);
        waitUntil(() -> MonitorReporterTest.storedRows().size() >= 3);
        // Counted after the wait, because startup requests may have added rows beyond the three.
        int stored = MonitorReporterTest.storedRows().size();

        // From here on, the timed post goes to an address that refuses it.
        System.setProperty("allin.server.url", TestGameApp.CLOSED_SERVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // This log line marks the failed post. Only after it appears is it safe to restore the
        // URL.
        waitUntil(() -> sdkLog().contains("E/All_: monitor: 请求网络异常"));
        System.setProperty("allin.server.url", stub.url());
        // A failed post deletes nothing.
        assertEquals(stored, MonitorReporterTest.storedRows().size());

        // a minute without requests ends the upload thread; the next request starts another
        waitUntil(() -> {
            // Each poll advances one simulated minute, so the loop ends once enough idle time has
            // passed for the thread to quit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return !uploadThreadAlive();
        });
        MonitorReporterTest.request(1);
        // Exactly one new row, recorded by the freshly started thread.
        waitUntil(() -> MonitorReporterTest.storedRows().size() == stored + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        waitUntil(() -> MonitorReporterTest.storedRows().isEmpty());
        // The server got the rows kept from the failed post plus the new one, e.g. 3 + 1 = 4 when
        // only the three requests were stored.
        assertEquals(stored + 1, stub.framework().monitorRows().size());
    }
}
