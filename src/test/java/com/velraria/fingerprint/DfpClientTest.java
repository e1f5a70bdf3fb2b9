/*
 * Tests DfpClient's fingerprint fetch against a local HTTP server. serve binds a free loopback
 * port, records each JSON request body, and answers with result 1 and the given id; it then points
 * the allin.server.url system property at that port. fingerprint calls init and turns the callback
 * into one string, waiting at most 20 seconds. stop clears the property and stops the server after
 * each test, so every test must call serve first. A 64-character id is accepted and the request
 * fields are checked, while a six-character id is refused.
 */
package com.velraria.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DfpClientTest {
    private HttpServer server;

    @After
    public void stop() {
        // The property is cleared so later tests do not reach a stopped server.
        System.clearProperty("allin.server.url");
        server.stop(0);
    }

    /**
     * Holds up to four parsed bodies. A fifth add throws inside the handler.
     */
    private final BlockingQueue<JSONObject> requests = new ArrayBlockingQueue<>(4);

    /** Starts a fingerprint server that answers with the given id, and points the setting at it. */
    private void serve(final String dfp) throws Exception {
        // Port 0 lets the system pick a free port, which is read back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/dfp", exchange -> {
            // The delimiter \A makes next() return the whole body as one token.
            try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
                requests.add(new JSONObject(in.next()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The length is given in bytes, matching what is written.
            byte[] body = ("{\"result\":1,\"dfp\":\"" + dfp + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("allin.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String fingerprint() throws Exception {
        // poll returns null on timeout, so a missing callback fails the assertEquals instead of
        // hanging the test.
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        DfpClient.getInstance().init(RuntimeEnvironment.getApplication(), "app_key_1", new DfpCallback() {
            public void onSuccess(String value) { results.add("ok " + value); }
            public void onFailure(int code, String msg) { results.add("failed " + code + " " + msg); }
        });
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void fingerprintComesFromTheServerTheSettingNames() throws Exception {
        // "DFP" plus 61 sevens gives a 64-character id.
        String dfp = "DFP" + new String(new char[61]).replace('\0', '7');
        serve(dfp);

        assertEquals("ok " + dfp, fingerprint());
        JSONObject request = requests.poll();
        assertEquals("app_key_1", request.getString("app_key"));
        // The first request of a fresh init is marked as the first.
        assertTrue(request.getBoolean("first"));
        assertTrue(request.getString("data").length() > 0);
        assertTrue(request.getString("sign").length() > 0);
    }

    @Test
    public void idOfAnotherFormatIsRefused() throws Exception {
        serve("DFP123");

        // A six-character id is rejected with code -1.
        assertEquals("failed -1 Error Format", fingerprint());
    }
}
