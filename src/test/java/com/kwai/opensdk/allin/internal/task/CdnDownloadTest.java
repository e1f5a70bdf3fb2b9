/*
 * Checks that CdnDownloadTask reports each saved CDN download record as a separate event at
 * startup. One record is saved by running a CdnDownloadRunnable with progress set, the other
 * written directly through DataUtil. The task's onStartup then runs, and the SDK log files are
 * polled until each file name appears on an "allin_sdk_cdn_download" line without the other.
 */
package com.kwai.opensdk.allin.internal.task;

import static com.kwai.opensdk.allin.TestGameApp.waitUntil;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class CdnDownloadTest {

    /**
     * True when a single log line has the event name and mine but not other. A line with both
     * names would mean the two records were merged into one report.
     */
    private static boolean reportedAlone(String mine, String other) throws Exception {
        for (File log : DataUtil.getSdkDir(RuntimeEnvironment.getApplication()).listFiles()) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains("allin_sdk_cdn_download") && line.contains(mine) && !line.contains(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void savedProgressIsReportedAtTheNextStartEachRecordOnItsOwn() throws Exception {
        CdnDownloadRunnable progress = new CdnDownloadRunnable();
        progress.key = "a";
        progress.json = new JSONObject().put("file", "a.apk");
        progress.status = DownloadStatusType.DOWNLOADING;
        // 6 * 1024 * 1024 = 6291456 bytes.
        progress.bytes = 6 * 1024 * 1024;
        // Runs on the test thread, so record "a" is saved before the startup task reads the
        // records.
        progress.run();
        DataUtil.putCdnDownloadItem("b", new JSONObject().put("file", "b.apk").toString());

        new CdnDownloadTask().onStartup();
        // Both checks must hold at the same poll.
        waitUntil(() -> reportedAlone("a.apk", "b.apk") && reportedAlone("b.apk", "a.apk"));
    }
}
