/*
 * Checks that every request sent through the SDK's OkHttp client leaves a row in MonitorProvider.
 * Five minutes of simulated time later, the rows are posted to the stub's monitor endpoint in
 * batches of at most fifty and then deleted. The server must keep each row with its timestamp,
 * command, app id, SDK version and model. A second test checks how the provider handles
 * projections. The package-level helpers request and storedRows are shared with MonitorRetryTest,
 * which relies on the same columns and server property.
 */
package com.kwai.opensdk.allin.internal.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.kwai.opensdk.allin.TestGameApp.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class MonitorReporterTest {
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
     * Returns every stored row with the nine listed columns, sorted by call_id ascending. Tests
     * compare the last element with the last row the server kept, so this order must match the
     * upload order.
     */
    static List<ContentValues> storedRows() {
        List<ContentValues> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion in a caller fails later.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MonitorProvider.getContentUri(),
                new String[]{"call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost", "appVersion",
                        "kwaiGameSDKVersion", "apnType"}, null, null, "call_id asc")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Sends n requests through the SDK's client, a millisecond apart. */
    static void request(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Advancing the shadow clock before each call keeps any two requests from reading the
            // same clock value.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            // The response is closed at once, since only the monitor row left by the call matters.
            // The app_id query value comes back later as the server row's gameAppId.
            OkHttpManager.buildClient(null).newCall(OkHttpManager.newRequestBuilder()
                    .url(Constant.getOptionsUrl() + "app_id=example_app_id").build()).execute().close();
        }
    }

    @Test
    public void requestsLeaveRowsPostedInBatchesOfFiftyFiveMinutesAfterStart() throws Exception {
        request(120);
        // Rows are written off the test thread, hence the polling. The check uses >= because the
        // SDK's own startup requests may add rows beyond the 120.
        waitUntil(() -> storedRows().size() >= 120);
        List<ContentValues> rows = storedRows();
        // The stored cmd is the URL-encoded request path, and errorCode is the HTTP status as
        // text.
        assertEquals("%2Fgame%2Foptions", rows.get(rows.size() - 1).getAsString("cmd"));
        assertEquals("200", rows.get(rows.size() - 1).getAsString("errorCode"));

        // Idling the main looper across five simulated minutes fires the timed upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        // Rows leave the provider only after their post succeeds, so an empty table means every
        // batch was accepted.
        waitUntil(() -> storedRows().isEmpty());
        List<Integer> batches = new ArrayList<>();
        for (StubServer.Recorded request : stub.requests("/rest/gamecloud/gw/monitor")) {
            batches.add(request.json().getJSONArray("monitorInfos").length());
        }
        // Batches follow call_id order in chunks of fifty. For example, 120 rows give 50, 50 and
        // 20, and 123 rows give 50, 50 and 23.
        assertEquals(Arrays.asList(50, 50, rows.size() - 100), batches);
        List<JSONObject> kept = stub.framework().monitorRows();
        // Same count as stored: no row was dropped or sent twice.
        assertEquals(rows.size(), kept.size());
        JSONObject last = kept.get(kept.size() - 1);
        assertEquals(rows.get(rows.size() - 1).getAsLong("clientTimestamp").longValue(), last.getLong("clientTimestamp"));
        assertEquals("%2Fgame%2Foptions", last.getString("cmd"));
        assertEquals("example_app_id", last.getString("gameAppId"));
        assertEquals("1.4.11", last.getString("kwaiGameSDKVersion"));
        // The model field is whatever the Robolectric device reports as its model.
        assertEquals("robolectric", last.getString("model"));
    }

    @Test
    public void theProviderGivesEachColumnAskedForInTheOrderAsked() {
        ContentValues row = new ContentValues();
        row.put("call_id", 7L);
        row.put("cmd", "%2Fgame%2Foptions");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MonitorProvider.getContentUri(), row);
        String[] seven = {"7"};
        try (Cursor all = RuntimeEnvironment.getApplication().getContentResolver().query(MonitorProvider.getContentUri(),
                null, "call_id=?", seven, null);
             Cursor two = RuntimeEnvironment.getApplication().getContentResolver().query(MonitorProvider.getContentUri(),
                new String[]{"cmd", "call_id"}, "call_id=?", seven, null)) {
            assertTrue(all.moveToFirst());
            assertEquals("%2Fgame%2Foptions", all.getString(all.getColumnIndex("cmd")));
            assertTrue(two.moveToFirst());
            assertEquals("%2Fgame%2Foptions", two.getString(0));
            assertEquals(7, two.getLong(1));
        }
    }
}
