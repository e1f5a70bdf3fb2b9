/*
 * Holds process-wide static state for certification: the app context and ids set by init, the
 * callbacks notified by the certification page, a per-game cache of query results, and the gaming
 * status listener. Most other members forward to the AntiAddictionManager singleton. init must run
 * before startSession, because the first session registers a connectivity receiver on the stored
 * context.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictionManager;
import com.kwai.opensdk.certification.antiaddiction.GamingStatusListener;
import com.kwai.opensdk.certification.antiaddiction.NetworkBroadcastReceiver;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CertificationManager {

  /**
   * Set after the first startSession, so the network receiver is registered only once per process.
   */
  private static boolean antiAddictionStarted;
  private static Context appContext;
  /**
   * Copy-on-write iteration works on a snapshot, so a callback can remove itself while the page
   * loops over the list.
   */
  private static CopyOnWriteArrayList<CertificationCallback> callbacks = new CopyOnWriteArrayList<>();
  /**
   * Keyed by gameId; filled by CertificationChecker after a good server reply.
   */
  private static Map<String, CertificationResult> resultCache = new HashMap<>();
  private static GamingStatusListener gamingListener;
  /**
   * Read by CertificationChecker for request headers and preference keys; empty until init.
   */
  public static String appId = "";
  public static String sdkVersion = "";

  public static CertificationResult getCachedResult(String gameId) {
    if (!TextUtils.isEmpty(gameId)) {
      return resultCache.get(gameId);
    }
    return null;
  }

  /**
   * Returns the live list itself, not a copy.
   */
  public static List<CertificationCallback> getCallbacks() {
    return callbacks;
  }

  public static void registerNetworkReceiver(Context context){
    NetworkBroadcastReceiver networkBroadcastReceiver = new NetworkBroadcastReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(networkBroadcastReceiver,intentFilter);
  }

  public static void init(Context context, String appId, String version) {
    appContext = context;
    CertificationManager.appId = appId;
    CertificationManager.sdkVersion = version;
  }

  /**
   * Null and duplicate callbacks are ignored, so registering the same instance twice still
   * notifies it once.
   */
  public static synchronized void addCallback(CertificationCallback callback) {
    if (callback == null)
      return;
    if (callbacks.contains(callback))
      return;
    callbacks.add(callback);
  }

  public static void setGamingStatusListener(GamingStatusListener listener) {
    gamingListener = listener;
  }

  public static void putCachedResult(String gameId, CertificationResult result) {
    if (TextUtils.isEmpty(gameId) || result == null)
      return;
    resultCache.put(gameId, result);
  }

  public static void startSession(String appId, String gameId, String gameToken) {
    AntiAddictionManager.getInstance().init(appId, gameId, gameToken);
    if (!antiAddictionStarted){
      registerNetworkReceiver(appContext);
      antiAddictionStarted = true;
    }
  }

  public static void setAntiAddictionEnabled(boolean use) {
    AntiAddictionManager.getInstance().setUseHandler(use);
  }

  public static void setPlayStatus(boolean enable, int limitMinutes) {
    AntiAddictionManager.getInstance().applyConfig(enable, limitMinutes);
  }

  public static boolean canPlay(Activity activity) {
    return AntiAddictionManager.getInstance().canPlay(activity);
  }

  public static AddictionInfo getAddictionInfo() {
    return AntiAddictionManager.getInstance().getAddictionInfo();
  }

  public static synchronized void removeCallback(CertificationCallback callback) {
    if (callback == null)
      return;
    callbacks.remove(callback);
  }

  /**
   * Besides dropping the cached result, this always releases the anti-addiction state, even for an
   * empty gameId.
   */
  public static void removeCachedResult(String gameId) {
    if (!TextUtils.isEmpty(gameId)) {
      resultCache.remove(gameId);
    }
    AntiAddictionManager.getInstance().release();
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static GamingStatusListener getGamingListener() {
    return gamingListener;
  }

  /**
   * Reads the flag saved under the anti-addiction user id and the appId from init.
   */
  public static boolean isRealNameRegistered() {
    return SharedPrefsUtil.isRealNameRegistered(getAppContext(), AntiAddictionManager.getInstance().getUserId(), appId);
  }

  public static void onGameStop() {
    AntiAddictionManager.getInstance().onGameStop();
  }

  public static void resetForceStatus() {
    AntiAddictionManager.getInstance().resetForceStatus();
  }

}
