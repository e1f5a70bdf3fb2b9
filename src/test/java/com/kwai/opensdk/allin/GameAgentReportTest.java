/*
 * Checks that filling the shared Agent's user, server and zone ids leads to exactly one
 * allin_sdk_game_detail record in the SDK's file log. The agent from Config.getAgent is changed in
 * place, then a report and a second getAgent each read it. Every log file in the SDK directory is
 * scanned, and each matching line's JSON is parsed to check the server and zone ids it carries.
 */
package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;

import com.kwai.opensdk.allin.client.Config.Agent;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class GameAgentReportTest {

    @Test
    public void theFilledAgentIsReportedOnce() throws Exception {
        Agent agent = com.kwai.opensdk.allin.client.Config.getAgent();
        agent.userId = "player-7";
        agent.serverId = "s3";
        agent.zoneId = "z1";

        // Every report reads the agent; the first read with a user id sends the game detail
        SDKReport.reportEvent("example_event", Collections.<String, String>emptyMap());
        // A second read after the detail has been sent; if it logged the detail again, the count
        // below would be 2.
        com.kwai.opensdk.allin.client.Config.getAgent();

        List<JSONObject> details = new ArrayList<>();
        for (File log : DataUtil.getSdkDir(GlobalData.getApplication()).listFiles()) {
            for (String line : Files.readAllLines(log.toPath())) {
                if (line.contains("allin_sdk_game_detail")) {
                    // Each matching line is parsed from its first brace, skipping the log prefix
                    // in front of the JSON.
                    details.add(new JSONObject(line.substring(line.indexOf('{'))));
                }
            }
        }
        // Exactly one record: none means the detail was never sent, two means it was sent again on
        // a later read.
        assertEquals(1, details.size());
        JSONObject params = details.get(0).getJSONObject("params");
        assertEquals("s3", params.getString("game_server_id"));
        assertEquals("z1", params.getString("game_zone_id"));
    }
}
