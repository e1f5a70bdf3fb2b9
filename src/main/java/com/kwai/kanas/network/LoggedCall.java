/*
 * Times each request run through the wrapped call and turns the outcome into a ClientStat
 * request-cost event. execute and enqueue first take an elapsed-realtime start. A response then
 * goes to recordResponse and an IOException to recordException. Both finish in reportRequest,
 * which adds the fields common to both cases and hands a StatPackage to Kanas.get().addStatEvent.
 * Phase timings come from Long values the request carries in a Map tag, read through RequestTags.
 */
package com.kwai.kanas.network;

import android.os.SystemClock;
import android.util.Log;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.util.ParamValidator;
import com.kwai.kanas.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Timeout;

/**
 * Wraps another Call and forwards every method to it; execute and enqueue also time the call and
 * report each outcome through Kanas.
 */
public class LoggedCall implements Call {
  public final Call delegate;
  /**
   * One Random shared by all instances draws the sampling value for 200 responses.
   */
  private static final Random random = new Random();

  /**
   * clone wraps the delegate's copy, so copies stay wrapped and keep being reported.
   */
  @Override public Call clone() {
    return new LoggedCall(delegate.clone());
  }

  public LoggedCall(Call delegate) {
    this.delegate = delegate;
  }

  @Override public Response execute() throws IOException {
    // elapsedRealtime is monotonic, so totalCost is not affected by wall-clock changes during the
    // call.
    long startElapsed = SystemClock.elapsedRealtime();
    try {
      Response response = delegate.execute();
      recordResponse(response, startElapsed, SystemClock.elapsedRealtime());
      return response;
    } catch (IOException e) {
      long endElapsed = SystemClock.elapsedRealtime();
      recordException(e, startElapsed, endElapsed);
      // Rethrown unchanged, so the caller sees the same failure as with an unwrapped call.
      throw e;
    }
  }

  @Override public void enqueue(Callback callback) {
    // Taken before enqueue, so time spent waiting in the queue counts toward totalCost.
    final long startElapsed = SystemClock.elapsedRealtime();
    delegate.enqueue(new Callback() {
      @Override public void onResponse(Call call, Response response) throws IOException {
        long endElapsed = SystemClock.elapsedRealtime();
        recordResponse(response, startElapsed, endElapsed);
        // The event is built before the caller's callback runs, on the thread that delivers the
        // response.
        callback.onResponse(call, response);
      }

      @Override public void onFailure(Call call, IOException ex) {
        long endElapsed = SystemClock.elapsedRealtime();
        recordException(ex, startElapsed, endElapsed);
        callback.onFailure(call, ex);
      }
    });
  }

  @Override public void cancel() {
    delegate.cancel();
  }

  @Override public boolean isCanceled() {
    return delegate.isCanceled();
  }

  @Override public boolean isExecuted() {
    return delegate.isExecuted();
  }

  @Override public Request request() {
    return delegate.request();
  }

  @Override public Timeout timeout() {
    return delegate.timeout();
  }

  private void recordResponse(Response response, long startElapsed, long endElapsed) {
    // The response's request is the one that produced it, which after redirects can differ from
    // this call's request().
    Request request = response.request();

    ClientStat.RequestCostEvent costEvent = new ClientStat.RequestCostEvent();
    costEvent.url = request.url().toString();
    costEvent.host = request.url().host();
    costEvent.httpCode = response.code();
    // Any response, including a 404 or 500, gets errorCode 0; only httpCode tells them apart.
    costEvent.errorCode = 0;
    // Each phase value is a Long from the request's tag map. A missing key or a non-Map tag gives
    // null, which is passed to orDefault with 0L. A tag value of another type fails the cast.
    costEvent.requestCost = ParamValidator.orDefault((Long) RequestTags.getTag(request, "request-time-cost"), 0L);
    costEvent.dnsStart = ParamValidator.orDefault((Long) RequestTags.getTag(request, "dns-time-start"), 0L);
    costEvent.dnsCost = ParamValidator.orDefault((Long) RequestTags.getTag(request, "dns-time-cost"), 0L);
    costEvent.connectStart = ParamValidator.orDefault((Long) RequestTags.getTag(request, "connect-time-start"), 0L);
    costEvent.connectCost = ParamValidator.orDefault((Long) RequestTags.getTag(request, "connect-time-cost"), 0L);
    costEvent.requestStart = ParamValidator.orDefault((Long) RequestTags.getTag(request, "request-time-start"), 0L);
    costEvent.responseStart = ParamValidator.orDefault((Long) RequestTags.getTag(request, "response-time-start"), 0L);

    ResponseBody body = response.body();
    long contentLength = -1L;
    if (body != null) {
      contentLength = body.contentLength();
    }
    // A -1 length is stored as 0, so responseSize is 0 both without a body and when the body
    // reports -1.
    if (contentLength == -1L) contentLength = 0L;

    costEvent.responseSize = contentLength;
    // A missing connection header becomes an empty string, so keepAlive is false.
    costEvent.keepAlive = StringUtils.nullToEmpty(response.header("connection")).contains("keep-alive");
    // Without a response-time-start tag, responseStart is 0 and responseCost equals endElapsed
    // itself. Example: end 5000, responseStart 4200 gives responseCost 800.
    costEvent.responseCost = endElapsed - costEvent.responseStart;
    reportRequest(request, startElapsed, endElapsed, costEvent);
  }

  private void recordException(Exception e, long startElapsed, long endElapsed){
    ClientStat.RequestCostEvent costEvent = new ClientStat.RequestCostEvent();
    // No response exists here, so the URL and host come from this call's own request.
    Request request =request();
    costEvent.url= request.url().toString();
    costEvent.host= request.url().host();
    // httpCode 0 never equals 200, so every failure takes the always-report branch in
    // reportRequest.
    costEvent.httpCode= 0;
    costEvent.errorMessage= Log.getStackTraceString(e);
    costEvent.responseSize= 0L;
    costEvent.keepAlive= false;
    reportRequest(request,startElapsed,endElapsed,costEvent);
  }

  private void reportRequest(Request request, long startElapsed, long endElapsed,
      ClientStat.RequestCostEvent costEvent) {

    costEvent.errorDomain = "";
    RequestBody body = request.body();
    if (body != null) {
      try {
        costEvent.requestSize = body.contentLength();
      } catch (IOException e) {
        // request size stays unset
      }
    }

    costEvent.waitingResponseCost = 0L;
    // Example: start 1000 and end 1800 give a totalCost of 800 ms, whatever the tag timings say.
    costEvent.totalCost = endElapsed - startElapsed;
    costEvent.proxyUsed = false;
    costEvent.requestId = StringUtils.nullToEmpty(request.header("X-REQUESTID"));
    costEvent.logId = StringUtils.nullToEmpty(request.header("X-KSLOGID"));

    ClientStat.StatPackage statPackage = new ClientStat.StatPackage();
    statPackage.requestCostEvent = costEvent;
    // successful requests are sampled, failures are always reported
    if (costEvent.httpCode == HttpURLConnection.HTTP_OK) {
      // The ratio is read from the current config on each report, so a config change applies to
      // the next 200 result.
      float sampleRatio = Kanas.get().getConfig().getRequestSampleRatio();
      // nextFloat is in [0, 1), so a ratio of 0.1 keeps about one in ten 200 results and a ratio
      // of 1 or more keeps all; sampleRatio records the ratio used.
      if (random.nextFloat() <= sampleRatio) {
        statPackage.requestCostEvent.sampleRatio = sampleRatio;
        Kanas.get().addStatEvent(statPackage);
      }
    } else {
      // Example: a 404 is always added, with sampleRatio 1.
      statPackage.requestCostEvent.sampleRatio = 1;
      Kanas.get().addStatEvent(statPackage);
    }
  }
}
