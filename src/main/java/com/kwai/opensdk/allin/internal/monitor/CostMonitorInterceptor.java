/*
 * Times every OkHttp call that passes through the chain and queues a record of the call id,
 * timestamp, encoded path, response code and duration with MonitorReporter. Calls whose encoded
 * path ends in monitor are not recorded.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 记录网络请求耗时和返回码的拦截器
 */
public class CostMonitorInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Call ids start at the class-load time in milliseconds and rise by one per call, so ids from
     * different process starts are seeded apart.
     */
    private static final AtomicLong callCounter = new AtomicLong(System.currentTimeMillis());

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request  = chain.request();
        String cmd = chain.request().url().encodedPath();

        ContentValues logEntry = new ContentValues();
        long callId = callCounter.getAndIncrement();
        long timestamp = System.currentTimeMillis();

        // Both stay 0 when proceed throws, so a failed call is recorded with code 0 and cost 0.
        int responseCode = 0;
        long costMs = 0;

        try {
            final long startNs = System.nanoTime();
            // Proceed with request
            Response response = chain.proceed(request);
            costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
            responseCode = response.code();
            return response;
        } catch (Exception e) {
            Flog.debug("monitor", "HTTP FAILED: " + e);
            // Any failure is rethrown as IOException, the only checked exception intercept
            // declares.
            throw new IOException(e);
        } finally {
            try {
                // The path is URL-encoded before the check, so slashes become %2F, but a trailing
                // monitor segment still matches.
                cmd = URLEncoder.encode(cmd, "UTF-8");
                if (!cmd.endsWith("monitor")) {
                    logEntry.put("call_id", callId);
                    logEntry.put("clientTimestamp", timestamp);
                    logEntry.put("cmd", cmd);
                    logEntry.put("errorCode", responseCode);
                    logEntry.put("cost", costMs);
                    MonitorReporter.enqueue(logEntry);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
