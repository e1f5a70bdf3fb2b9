/*
 * Checks that Flog lines go to the SDK log directory and LogFileInitializer lines to the game log
 * directory, including lines logged before the SDK started. DebugLogApp makes the All_ tag
 * loggable at debug and writes one line of each kind before super.attachBaseContext. The tests
 * then read each directory's files, joined in name order, and expect those early lines ahead of
 * the lines written later.
 */
package com.kwai.opensdk.allin.internal.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = FlogTest.DebugLogApp.class)
public class FlogTest {
    /** A device with "setprop log.tag.All_ DEBUG"; lines are logged before the SDK starts. */
    public static class DebugLogApp extends TestGameApp {
        /**
         * Static guard so the pre-start lines are written at most once while this class stays
         * loaded.
         */
        private static boolean prepared;

        @Override
        public void attachBaseContext(Context base) {
            if (!prepared) {
                prepared = true;
                ShadowLog.setLoggable("All_", Log.DEBUG);
                Flog.info("Game", "logged before start");
                LogFileInitializer.log(ILog.LogLevel.INFO, "Game", "game line before start");
            }
            super.attachBaseContext(base);
        }
    }

    private static String read(File dir) throws Exception {
        File[] files = dir.listFiles();
        // Joining files in name order keeps the position checks across several files in a fixed
        // order.
        Arrays.sort(files);
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void sdkLinesLandInTheSdkLogWithThoseLoggedBeforeInit() throws Exception {
        Flog.debug("Test", "debug line");
        Flog.error("Test", "error line");

        String text = read(DataUtil.getSdkDir(RuntimeEnvironment.getApplication()));
        int before = text.indexOf("I/All_: Game:logged before start\n");
        assertTrue(text, before >= 0);
        // The pre-start line must come before the SDK's own attach line, so lines logged before
        // the start are kept and written ahead of it.
        assertTrue(text, before < text.indexOf("D/All_: init:onAppAttachBaseContext\n"));
        // Debug lines appear only because DebugLogApp made the All_ tag loggable at debug.
        assertTrue(text, text.contains("D/All_: Test:debug line\n"));
        assertTrue(text, text.contains("E/All_: Test:error line\n"));
    }

    @Test
    public void gameLinesLandInTheGameLogWithThoseLoggedBeforeInit() throws Exception {
        LogFileInitializer.log(ILog.LogLevel.WARN, "Game", "level 3 cleared");

        String text = read(DataUtil.getGameDir(RuntimeEnvironment.getApplication()));
        int before = text.indexOf("I/Game: game line before start\n");
        assertTrue(text, before >= 0);
        assertTrue(text, before < text.indexOf("W/Game: level 3 cleared\n"));
        // The game log must hold no SDK lines, all of which carry the All_ tag.
        assertFalse(text, text.contains("All_"));
    }
}
