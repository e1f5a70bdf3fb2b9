package com.kwai.opensdk.allin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kwai.opensdk.allin.client.AllInApplication;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugin.DefaultPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = AllInApplicationStartTest.GameApp.class)
public class AllInApplicationStartTest {

    /** The game's part: its config, given before the SDK starts. */
    public static class GameApp extends AllInApplication {
        @Override
        public void attachBaseContext(Context base) {
            // Android's runtime always has a default crash handler, which the SDK's crash handler
            // chains to; the JVM under Robolectric has none.
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
            }
            // No server is reachable here: every request goes to a closed local port.
            System.setProperty("allin.server.url", "http://127.0.0.1:9");
            Map<String, String> config = new HashMap<>();
            config.put("kwai_app_id", "test_app_id");
            AllInSDKClient.setGameConfig(config);
            super.attachBaseContext(base);
        }
    }

    @Test
    public void applicationStartRunsToTheEnd() throws Exception {
        GameApp app = (GameApp) RuntimeEnvironment.getApplication();
        assertTrue(GlobalData.getApplication() == app);
        assertNotNull(PluginsManager.getInstance().getPlugin(DefaultPlugin.class));
        assertTrue(TaskDispatchManager.getTasks().size() > 0);

        File[] logs = DataUtil.getSdkDir(app).listFiles();
        assertNotNull(logs);
        assertTrue(logs.length > 0);
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("All_"));
    }
}
