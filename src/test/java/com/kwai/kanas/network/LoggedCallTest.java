/*
 * Runs real HTTP calls against a local stub server through LoggedCall and checks the request-cost
 * events it adds to Kanas. It checks what each field holds, that successes follow the configured
 * sample ratio while failures are always reported, and that an enqueued failure is reported before
 * the callback runs. Kanas keeps its packages across calls, so every check counts only what was
 * added after a recorded size.
 */
package com.kwai.kanas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.TestKanasConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoggedCallTest {
    private static StubServer stub;
    private final OkHttpClient client = new OkHttpClient();

    @BeforeClass
    public static void startServers() {
        // One stub serves every test in the class and is stopped after the last one.
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
    }

    /** Runs call and gives what it added to Kanas. */
    private static List<ClientStat.StatPackage> reported(Call call) throws IOException {
        // The size before the call marks where this call's packages start, since earlier tests
        // leave theirs in place.
        int before = Kanas.get().getStatPackages().size();
        // Closing the response at the end of the block releases the connection. The packages are
        // read while it is still open, after execute has returned.
        try (Response ignored = call.execute()) {
            List<ClientStat.StatPackage> all = Kanas.get().getStatPackages();
            // Returns a view over Kanas's list, from the recorded size to the end.
            return all.subList(before, all.size());
        }
    }

    @Test
    public void executeReportsTheRequestCost() throws Exception {
        // A ratio of 1 keeps every success, so exactly one event is expected.
        Kanas.get().setConfig(new TestKanasConfig("kd-1", 1f));
        Map<String, Object> tags = new HashMap<>();
        // The tag map carries start times in. The event shows them as dnsStart 10 and
        // responseStart 30, with dnsCost left at 0.
        tags.put("dns-time-start", 10L);
        tags.put("response-time-start", 30L);
        Request request = new Request.Builder().url(stub.url() + "/game/options?app_id=7")
                .header("X-REQUESTID", "req-1").tag(tags).build();
        Call call = new LoggedCall(client.newCall(request));

        List<ClientStat.StatPackage> sent = reported(call);
        assertEquals(1, sent.size());
        ClientStat.RequestCostEvent event = sent.get(0).requestCostEvent;
        assertEquals(stub.url() + "/game/options?app_id=7", event.url);
        assertEquals("127.0.0.1", event.host);
        assertEquals(200, event.httpCode);
        // The stub's body here is {"result":1}, so the size is its length, 12.
        assertEquals("{\"result\":1}".length(), event.responseSize);
        // The request id comes from the X-REQUESTID header, while the log id comes out empty.
        assertEquals("req-1", event.requestId);
        assertEquals("", event.logId);
        assertEquals(10L, event.dnsStart);
        assertEquals(0L, event.dnsCost);
        assertEquals(30L, event.responseStart);
        assertEquals(1f, event.sampleRatio, 0f);
        assertNull(event.errorMessage);
        // The query reached the stub unchanged.
        assertEquals("7", stub.lastRequest("/game/options").param("app_id"));

        // a copy is still wrapped, so it is reported too
        assertEquals(1, reported(call.clone()).size());
    }

    @Test
    public void successesAreSampledAndEveryFailureIsReported() throws Exception {
        Kanas.get().setConfig(new TestKanasConfig("kd-1", 0f));
        // With a ratio of 0, a 200 answer adds nothing.
        assertEquals(0, reported(new LoggedCall(client.newCall(
                new Request.Builder().url(stub.url() + "/game/options").build()))).size());

        List<ClientStat.StatPackage> notFound = reported(new LoggedCall(client.newCall(
                new Request.Builder().url(stub.url() + "/no/such/path").build())));
        assertEquals(1, notFound.size());
        assertEquals(404, notFound.get(0).requestCostEvent.httpCode);
        // The 404 is reported even though the config ratio is 0, and its event carries a ratio of
        // 1.
        assertEquals(1f, notFound.get(0).requestCostEvent.sampleRatio, 0f);

        // no answer at all, through enqueue: reported before the caller hears of it
        int before = Kanas.get().getStatPackages().size();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Integer> reportedFirst = new AtomicReference<>();
        new LoggedCall(client.newCall(new Request.Builder().url("http://127.0.0.1:9/game/options").build()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Counted inside onFailure, so the value is 1 only if the event was added
                        // before the callback ran.
                        reportedFirst.set(Kanas.get().getStatPackages().size() - before);
                        done.countDown();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        done.countDown();
                    }
                });
        // The wait is bounded so that a missing callback fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1), reportedFirst.get());
        ClientStat.RequestCostEvent failure = Kanas.get().getStatPackages().get(before).requestCostEvent;
        // No response arrived, so the code is 0 and the message names the ConnectException.
        assertEquals(0, failure.httpCode);
        assertEquals("http://127.0.0.1:9/game/options", failure.url);
        assertTrue(failure.errorMessage, failure.errorMessage.contains("ConnectException"));
        assertEquals(1f, failure.sampleRatio, 0f);
    }
}
