/*
 * Asks the game server whether a user has passed real-name certification and is an adult, and runs
 * the certification flow from that answer. queryCertification gets its reply string synchronously
 * from HttpUtil, which is why the callers here run it through AsyncTask.execute. On a good reply
 * it saves the flags to shared preferences and to CertificationManager's in-memory cache; on a
 * failure it reports the last stored adult flag. certifyAndStart runs the query in the background
 * and, when the user is not yet certificated, registers a one-shot callback and opens
 * UserCertificationActivity.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.common.ServerUrls;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.AppInfoUtils;
import com.kwai.opensdk.common.util.DeviceIdUtil;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CertificationChecker {
  /**
   * The returned code tells the case: -1001 when any argument is empty, -1000 when no network is
   * active, -10002 when the reply is empty or cannot be parsed, the server's own result value for
   * a reply other than 1, and 1 with both flags for a good reply. Only code 1 updates stored and
   * cached state.
   */
  public static CertificationResult queryCertification(Context context, final String appId, String gameId,
      String gameToken) {
    String message = "";
    int code = -1;
    CertificationResult result = new CertificationResult();
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
      if (GlobalConfig.isTestEnv()) {
        // The token is printed only when it is empty; a real token is masked as "***".
        Log.e("CertificationManager", " appId is " + appId + " gameId " + gameId + " gameToken "
            + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
      }

      code = -1001;
      message = ResourceUtil.getStringByName(context, "kwai_certification_error_no_param");
      result.setCode(code);
      result.setMessage(message);
      return result;
    }

    // A null network type means no active connection, so no request is attempted.
    if (NetworkTypeUtil.getActiveNetworkType(context) == null) {
      code = -1000;
      message = ResourceUtil.getStringByName(context, "kwai_certification_error_no_network");
      result.setCode(code);
      result.setMessage(message);
      return result;
    }

    String url = ServerUrls.getBaseUrl() + "/game/user_info";
    Map<String, String> params = new HashMap<>(3);
    params.put("app_id", appId);
    params.put("game_id", gameId);
    params.put("game_token", gameToken);

    // An empty reply here, like a parse error below, falls through to the -10002 result with the
    // timeout message.
    String responseStr = HttpUtil.get(url, params, buildRequestHeaders(context));
    if (!TextUtils.isEmpty(responseStr)) {
      try {
        //{"result": 1, "certificated": true, "adult": true}
        JSONObject jsonObject = new JSONObject(responseStr);
        // Only result 1 reads the certificated and adult flags. Another code is a server error:
        // nothing is saved or cached, and the stored adult flag (or unknown) is reported.
        if (jsonObject.optInt("result") == 1) {
          code = 1;
          result.setCode(code);
          result.setCertificated(jsonObject.optBoolean("certificated"));
          result.setAdult(jsonObject.optBoolean("adult"));
        } else {
          code = jsonObject.optInt("result");
          result.setCode(code);
          notifyStoredAdultResult(context, gameId);
          return result;
        }
        // Real-name registration is saved only when certificated, but the adult flag is saved on
        // every good reply, so a later failure can still report it through
        // notifyStoredAdultResult.
        if (result.isVerified()) {
          SharedPrefsUtil.saveRealNameRegister(context, gameId, CertificationManager.appId);
        }
        SharedPrefsUtil.saveIsAdults(context, gameId, result.isAdult(), CertificationManager.appId);
        CertificationManager.putCachedResult(gameId, result);
        // Adult reports 1 and not adult reports 2; for example
        // {"result":1,"certificated":true,"adult":false} saves the registration, caches the result
        // and reports 2.
        GlobalConfig.notifyAdultResult(result.isAdult() ? 1 : 2);
        return result;
      } catch (Throwable throwable) {
        Log.e("CertificationManager", " queryUserCertification " + throwable.toString());
      }
    }
    code = -10002;
    message = ResourceUtil.getStringByName(context, "kwai_certification_error_timeout");
    result.setCode(code);
    result.setMessage(message);

    notifyStoredAdultResult(context, gameId);
    return result;
  }

  /**
   * Reports 1 or 2 from the adult flag last saved for this game and appId, or 0 when none has been
   * saved yet.
   */
  private static void notifyStoredAdultResult(Context context, String gameId) {
    if (SharedPrefsUtil.hasAdultsFlag(context, gameId, CertificationManager.appId)) {
      boolean isAdult = SharedPrefsUtil.isAdults(context, gameId, CertificationManager.appId);
      GlobalConfig.notifyAdultResult(isAdult ? 1 : 2);
    } else {
      GlobalConfig.notifyAdultResult(0);
    }
  }

  /**
   * The channel header is "sogame_oauth" only when the appId set by CertificationManager.init is
   * exactly "sogame_game"; otherwise it is "ks".
   */
  private static Map<String, String> buildRequestHeaders(Context context) {
    Map<String, String> headers = new HashMap<>();
    headers.put("device-id", GlobalConfig.getDeviceId(context));
    headers.put("os-version", Build.VERSION.RELEASE);
    headers.put("device-model", DeviceIdUtil.getModel());
    headers.put("network-type", NetworkTypeUtil.getActiveNetworkType(context));
    headers.put("sdk-version", CertificationManager.sdkVersion);
    headers.put("app-version", AppInfoUtils.getVersionName(context));
    headers.put("package", "" + context.getPackageName());
    headers.put("app-version-code", "" + AppInfoUtils.getVersionCode(context));
    headers.put("os", "android");
    headers.put("user-agent", "game-cloud-sdk");
    headers.put("channel",
        (!TextUtils.isEmpty(CertificationManager.appId)
            && CertificationManager.appId.equals("sogame_game"))
            ? "sogame_oauth" : "ks");
    return headers;
  }

  /**
   * Queries the certification state in the background; if the user is not certified yet, opens the
   * certification page and reports its outcome to the callback on the main thread.
   */
  public static void certifyAndStart(final Activity activity, final CertificationCallback callback, final String appId,
      final String gameId, final String gameToken) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // Every callback is posted through this main-looper handler, so the caller never receives
        // one on the background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        CertificationResult result = CertificationChecker.queryCertification(activity, appId, gameId, gameToken);
        // Already certificated: success is reported without opening the page.
        if (result != null && result.isCertificated()) {
          if (callback != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onCertificationSuccess();
              }
            });
          }
        } else if (result == null) {
          if (callback != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onCertificationFailure(-102,
                    ResourceUtil.getStringByName(activity, "kwai_certification_error_no_network"));
              }
            });
          }
        } else if (result == null || result.code == 1) {
          // A good reply for a user not yet certificated. The wrapper is registered before the
          // page opens so the page's success or cancel reaches it; it forwards once to the caller
          // and removes itself, which the copy-on-write list in CertificationManager allows during
          // iteration.
          CertificationManager.addCallback(new CertificationCallback() {
            @Override
            public void onCertificationFailure(final int code, final String msg) {
              if (callback != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    callback.onCertificationFailure(code, msg);
                  }
                });
              }
              CertificationManager.removeCallback(this);
            }

            @Override
            public void onCertificationSuccess() {
              if (callback != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    callback.onCertificationSuccess();
                  }
                });
              }
              CertificationManager.removeCallback(this);
            }
          });
          // The page is started from the caller's activity on the main thread.
          handler.post(new Runnable() {
            @Override
            public void run() {
              UserCertificationActivity.start(activity, appId, gameId, gameToken);
            }
          });
        } else {
          // Any other code is forwarded as is, for example -1000 with the no-network text; for a
          // server error code the message is left unset.
          if (callback != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onCertificationFailure(result.code, result.message);
              }
            });
          }
        }
      }
    });
  }

}
