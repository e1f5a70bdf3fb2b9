package com.kwai.kanas.network;

import android.os.SystemClock;
import android.util.Log;

import c.aa;
import c.ab;
import c.ac;
import c.ad;
import c.e;
import c.f;

import com.kwai.kanas.Kanas;
import com.kwai.kanas.util.ParamValidator;
import com.kwai.kanas.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

/**
 * Wraps another e and forwards every method to it; the two a overloads also time the call and
 * report each outcome through Kanas.
 */
public class LoggedCall implements e {
  public final e delegate;
  private static final Random random = new Random();

  /**
   * clone goes through d(), so copies stay wrapped and keep being reported.
   */
  @Override public Object clone() {
    return d();
  }

  public LoggedCall(e delegate) {
    this.delegate = delegate;
  }

  @Override public ac a() throws IOException {
    // Only IOException is recorded and rethrown; other exceptions pass through unreported.
    long startElapsed = SystemClock.elapsedRealtime();
    try {
      ac response = delegate.a();
      recordResponse(response, startElapsed, SystemClock.elapsedRealtime());
      return response;
    } catch (IOException e) {
      long endElapsed = SystemClock.elapsedRealtime();
      recordException(e, startElapsed, endElapsed);
      throw e;
    }
  }

  @Override public void a(f callback) {
    final long startElapsed = SystemClock.elapsedRealtime();
    // Recording runs before the caller's callback, so the measured span excludes the callback's
    // own work.
    delegate.a(new f() {
      @Override public void a(e call, ac response) {
        long endElapsed = SystemClock.elapsedRealtime();
        recordResponse(response, startElapsed, endElapsed);
        callback.a(call, response);
      }

      @Override public void a(e call, IOException ex) {
        long endElapsed = SystemClock.elapsedRealtime();
        recordException(ex, startElapsed, endElapsed);
        callback.a(call, ex);
      }
    });
  }

  @Override public void b() {
    delegate.b();
  }

  @Override public boolean c() {
    return delegate.c();
  }

  @Override public e d() {
    return new LoggedCall(delegate.d());
  }

  @Override public aa e() {
    return delegate.e();
  }

  private void recordResponse(ac response, long startElapsed, long endElapsed) {
    aa request = response.a();

    com.e.c.a.c.a.a_2.a_3 log = new com.e.c.a.c.a.a_2.a_3();
    log.b = request.a().toString();
    log.c = request.a().f();
    log.d = response.b();
    log.f = 0;
    // Each tag value must be a Long or null; any other type throws ClassCastException at these
    // casts.
    log.m = ParamValidator.orDefault((Long) RequestTags.getTag(request, "request-time-cost"), 0L);
    log.h = ParamValidator.orDefault((Long) RequestTags.getTag(request, "dns-time-start"), 0L);
    log.i = ParamValidator.orDefault((Long) RequestTags.getTag(request, "dns-time-cost"), 0L);
    log.j = ParamValidator.orDefault((Long) RequestTags.getTag(request, "connect-time-start"), 0L);
    log.k = ParamValidator.orDefault((Long) RequestTags.getTag(request, "connect-time-cost"), 0L);
    log.l = ParamValidator.orDefault((Long) RequestTags.getTag(request, "request-time-start"), 0L);
    log.o = ParamValidator.orDefault((Long) RequestTags.getTag(request, "response-time-start"), 0L);

    ad body = response.g();
    long contentLength = -1L;
    if (body != null) {
      contentLength = body.b();
    }
    // A -1 length is stored as 0, so q is 0 both without a body and when the body reports -1.
    if (contentLength == -1L) contentLength = 0L;

    log.q = contentLength;
    log.g_3 = StringUtils.nullToEmpty(response.a("connection")).contains("keep-alive");
    // Without a response-time-start tag, o is 0 and p equals endElapsed itself. Example: end 5000,
    // o 4200 gives p 800.
    log.p = endElapsed - log.o;
    reportRequest(request, startElapsed, endElapsed, log);
  }

  private void recordException(Exception e, long startElapsed, long endElapsed){
    com.e.c.a.c.a.a_2.a_3 log = new com.e.c.a.c.a.a_2.a_3();
    // The exception path has no response to read the request from, so it takes it from this call.
    aa request =e();
    log.b= request.a().toString();
    log.c= request.a().f();
    log.d= 0;
    log.D= Log.getStackTraceString(e);
    log.q= 0L;
    log.g_3= false;
    reportRequest(request,startElapsed,endElapsed,log);
  }

  private void reportRequest(aa request, long startElapsed, long endElapsed,
      com.e.c.a.c.a.a_2.a_3 log) {

    log.e = "";
    ab body = request.d();
    if (body != null) {
      try {
        log.n = body.b();
      } catch (IOException e) {
        // request size stays unset
      }
    }

    log.r = 0L;
    log.s = endElapsed - startElapsed;
    log.t = false;
    log.v = StringUtils.nullToEmpty(request.a("X-REQUESTID"));
    log.w = StringUtils.nullToEmpty(request.a("X-KSLOGID"));

    com.e.c.a.c.a.a_2.l event = new com.e.c.a.c.a.a_2.l();
    event.g_3 = log;
    // successful requests are sampled, failures are always reported
    if (log.d == HttpURLConnection.HTTP_OK) {
      float sp = Kanas.get().getConfig().getRequestSampleRatio();
      // nextFloat is in [0, 1), so a ratio of 0.1 keeps about one in ten 200 results and a ratio
      // of 1 or more keeps all; u records the ratio used.
      if (random.nextFloat() <= sp) {
        event.g_3.u = sp;
        Kanas.get().addStatEvent(event);
      }
    } else {
      event.g_3.u = 1;
      Kanas.get().addStatEvent(event);
    }
  }
}
