/*
 * Parses sample JSON with Gson into the JS bridge models and the config models, then checks the
 * fields that come out. This includes how missing keys and loosely typed fields are handled. No
 * Android runtime is needed, so it runs as a plain JUnit test.
 */
package com.kwai.kanas.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.kwai.kanas.config.AppUsageConfig;
import com.kwai.kanas.config.HeartBeatConfig;
import com.kwai.kanas.config.PeriodConfig;

import org.junit.Test;

public class ModelsJsonTest {
    private final Gson gson = new Gson();

    @Test
    public void jsAndConfigModelsParseTheirJson() {
        JsPage page = gson.fromJson("{\"page\":\"shop\",\"status\":2,\"pageParams\":{\"tab\":\"coins\"},"
                + "\"content\":\"plain\"}", JsPage.class);
        assertEquals("shop", page.page);
        assertEquals(2, page.status);
        // pageParams and content are read as generic JSON trees. One model therefore takes an
        // object here, a string for content, and an array in the element below.
        assertEquals("coins", page.pageParams.getAsJsonObject().get("tab").getAsString());
        assertEquals("plain", page.content.getAsString());

        JsElement element = gson.fromJson("{\"action\":\"buy\",\"elementParams\":[1,2]}", JsElement.class);
        assertEquals("buy", element.action);
        assertEquals(2, element.elementParams.getAsJsonArray().size());
        // A key absent from the JSON leaves its field null.
        assertNull(element.content);

        JsTask task = gson.fromJson("{\"action\":\"pay\",\"taskType\":3,\"status\":1,\"operationType\":2,"
                + "\"operationDirection\":4,\"sessionId\":\"s1\",\"content\":{\"sum\":6}}", JsTask.class);
        assertEquals("pay", task.action);
        assertEquals(3, task.taskType);
        assertEquals(4, task.operationDirection);
        assertEquals("s1", task.sessionId);
        assertEquals(6, task.content.getAsJsonObject().get("sum").getAsInt());

        HeartBeatConfig heartBeat = gson.fromJson(
                "{\"result\":1,\"enableHeartBeat\":true,\"nextRequestPeriodInMs\":60000}", HeartBeatConfig.class);
        assertEquals(1, heartBeat.result);
        assertTrue(heartBeat.enableHeartBeat);
        // nextRequestPeriodInMs is boxed in this model, so the assertion compares against
        // Integer.valueOf.
        assertEquals(Integer.valueOf(60000), heartBeat.nextRequestPeriodInMs);

        AppUsageConfig usage = gson.fromJson("{\"result\":1,\"appUsageSnapshotInterval\":300000}", AppUsageConfig.class);
        // Both heart-beat keys are absent here: the boolean stays false and the boxed period stays
        // null.
        assertFalse(usage.enableHeartBeat);
        assertNull(usage.nextRequestPeriodInMs);
        assertEquals(300000L, usage.appUsageSnapshotInterval);

        PeriodConfig period = gson.fromJson("{\"result\":0,\"nextRequestPeriodInMs\":8640000000}", PeriodConfig.class);
        assertEquals(0, period.result);
        // 8640000000 is above the int maximum of 2147483647, so this model's period is a Long and
        // keeps the value whole.
        assertEquals(Long.valueOf(8640000000L), period.nextRequestPeriodInMs);
    }
}
