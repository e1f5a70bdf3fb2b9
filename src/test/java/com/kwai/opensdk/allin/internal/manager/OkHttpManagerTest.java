/*
 * Unit tests for OkHttpManager's client and upload body that run without Robolectric. One checks
 * that the allin.server.url property rewrites every request's scheme, host and port while keeping
 * path and query. The other checks that ProgressRequestBody, written twice as a retry or redirect
 * would, copies the full body into each sink and counts progress afresh for each write.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class OkHttpManagerTest {

    @After
    public void clearSetting() {
        // A leftover value would redirect requests made in later tests.
        System.clearProperty("allin.server.url");
    }

    /** Sends one request through the SDK's client and gives the URL it leaves with. */
    private static String sentUrl(String url) throws Exception {
        final AtomicReference<String> sent = new AtomicReference<>();
        // addInterceptor appends after the SDK's own interceptors, so this one sees the already
        // rewritten URL and answers 200 itself without touching the network.
        OkHttpClient client = OkHttpManager.buildClient(null).newBuilder()
                .addInterceptor(chain -> {
                    sent.set(chain.request().url().toString());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK")
                            .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build();
                }).build();
        client.newCall(new Request.Builder().url(url).build()).execute().close();
        return sent.get();
    }

    @Test
    public void serverSettingRedirectsEveryRequestKeepingPathAndQuery() throws Exception {
        String url = "https://open.example/game/options?app_id=42";
        assertEquals(url, sentUrl(url));

        System.setProperty("allin.server.url", "http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/game/options?app_id=42", sentUrl(url));
    }

    @Test
    public void aBodyWrittenAgainGoesToTheNewSinkWithFreshTotals() throws Exception {
        final List<String> progress = new ArrayList<>();
        OkHttpManager.ProgressRequestBody body = new OkHttpManager.ProgressRequestBody(
                RequestBody.create(MediaType.parse("text/plain"), "abc"), new OkHttpManager.UploadListener() {
                    public void onProgress(long current, long total, boolean done) { progress.add(current + "/" + total + " " + done); }
                    public void onError(int errorCode, String errorMsg) {}
                    public void onSuccess(String cdnDomain, String resourceUrl) {}
                });
        // a retry or redirect writes the body a second time, into a new sink
        Buffer first = new Buffer();
        Buffer second = new Buffer();
        body.writeTo(first);
        body.writeTo(second);
        assertEquals("abc", first.readUtf8());
        assertEquals("abc", second.readUtf8());
        // One report per write, each 3 of 3 bytes and done, so the second sink's count starts from
        // zero rather than adding to the first.
        assertEquals("[3/3 true, 3/3 true]", progress.toString());
    }
}
