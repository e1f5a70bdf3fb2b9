/*
 * Checks that starting the SDK prunes log files kept from earlier runs by age, total size and file
 * count. OldLogsApp plants files of chosen sizes and modification times in the SDK and game log
 * directories before the application attaches. The test then writes one game line and lists each
 * directory in name order.
 */
package com.kwai.opensdk.allin.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = LogRollingTest.OldLogsApp.class)
public class LogRollingTest {
    /**
     * One day in milliseconds as a long, so that 8 * DAY and now - DAY stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A device that kept SDK and game log files from earlier runs. */
    public static class OldLogsApp extends TestGameApp {
        @Override
        public void attachBaseContext(Context base) {
            File sdk = DataUtil.getSdkDir(base);
            File game = DataUtil.getGameDir(base);
            String pkg = base.getPackageName();
            long now = System.currentTimeMillis();
            // SDK files: two a day old, one of them 15 MiB plus one byte, and one eight days old.
            plant(new File(sdk, pkg + "_20200101_000000_000.log"), 10, now - DAY);
            plant(new File(sdk, pkg + "_20200102_000000_000.log"), 15 * 1024 * 1024 + 1, now - DAY);
            plant(new File(sdk, pkg + "_20200103_000000_000.log"), 10, now - 8 * DAY);
            // Game files: three a day old and one eight days old, all 10 bytes, so only the age
            // and count limits bear on them.
            plant(new File(game, pkg + "_20200101_000000_000.log"), 10, now - DAY);
            plant(new File(game, pkg + "_20200102_000000_000.log"), 10, now - DAY);
            plant(new File(game, pkg + "_20200103_000000_000.log"), 10, now - DAY);
            plant(new File(game, pkg + "_20200104_000000_000.log"), 10, now - 8 * DAY);
            super.attachBaseContext(base);
        }

        private static void plant(File file, long size, long modified) {
            // setLength gives the file its exact size without writing content; the modification
            // time is set only after the file is closed.
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            file.setLastModified(modified);
        }
    }

    private static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void startDropsLogFilesPastTheAgeSizeAndCountLimits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        LogFileInitializer.log(ILog.LogLevel.INFO, "Game", "a line");

        // SDK log: 8 days is past 7, and 15 MiB + 1 is past the 15 MiB total, so only the new file stays
        String[] sdk = names(DataUtil.getSdkDir(app));
        assertEquals(Arrays.toString(sdk), 1, sdk.length);
        // The one file left is the new one, whose name sorts after the "_2021" prefix that the
        // planted names sort before.
        assertTrue(sdk[0].compareTo(pkg + "_2021") > 0);
        // game log (LogConfig's defaults): 8 days is past 7, then 2 files at most with the new one
        String[] game = names(DataUtil.getGameDir(app));
        // Trace: four planted files, one dropped by age, leave three plus the new file, and the
        // two-file limit keeps the new file and the planted file with the highest name.
        assertEquals(Arrays.toString(game), 2, game.length);
        assertEquals(pkg + "_20200103_000000_000.log", game[0]);
    }
}
