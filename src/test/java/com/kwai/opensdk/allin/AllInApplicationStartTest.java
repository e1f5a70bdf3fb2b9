/*
 * Checks the framework's start inside TestGameApp: the application is recorded, the default plugin
 * and the dispatch tasks are loaded, and the SDK's file log holds no plugin or config errors. It
 * also checks that reports land in that log and that a destroyed activity stops being the top
 * activity. sdkLog joins every file in the SDK directory as UTF-8 text, so assertions search all
 * log files at once.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugin.DefaultPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class AllInApplicationStartTest {

    private static String sdkLog() throws Exception {
        StringBuilder text = new StringBuilder();
        File[] logs = DataUtil.getSdkDir(RuntimeEnvironment.getApplication()).listFiles();
        // listFiles gives null when the directory is missing, so the test fails here and not with
        // a NullPointerException in the loop.
        assertNotNull(logs);
        for (File log : logs) {
            text.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void applicationStartRunsToTheEnd() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), GlobalData.getApplication());
        assertNotNull(PluginsManager.getInstance().getPlugin(DefaultPlugin.class));
        assertTrue(TaskDispatchManager.getTasks().size() > 0);

        String text = sdkLog();
        // The whole log is the failure message, so a failing run shows everything that was
        // written.
        assertFalse(text, text.contains("E/All_: PluginsManager"));
        assertFalse(text, text.contains("fail to load config.xml"));
    }

    @Test
    public void reportsReachTheSdkFileLog() throws Exception {
        SDKReport.reportEvent("allin_test_event", Collections.singletonMap("role", "knight"));

        String text = sdkLog();
        // The event name and params are written as JSON after the "Report :" prefix; the check
        // matches through the params and ignores what follows.
        assertTrue(text, text.contains("Report :{\"action\":\"allin_test_event\",\"params\":{\"role\":\"knight\"}"));
    }

    @Test
    public void anActivityDestroyedWithoutFinishingIsNoLongerTheTopActivity() {
        // as on a rotation: the activity is destroyed but not finishing
        Activity gone = Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy().get();
        // assertNotSame compares identity, so any other activity, or null, as top passes.
        assertNotSame(gone, ActivityLifeCycleManager.getInstance().getTopActivity());
    }
}
