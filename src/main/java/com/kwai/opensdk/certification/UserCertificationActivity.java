package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kwai.opensdk.common.ServerUrls;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UserCertificationActivity extends Activity {
  /**
   * Read when the activity is constructed; an empty value makes onCreate close the page at once.
   */
  private String certificationUrl = ServerUrls.getRealNameUrl();
  private WebView webView;
  private ProgressBar progressBar;
  private ImageView closeButton;
  private TextView tipView;
  private String gameId;
  private String gameToken;
  private String appId;
  /**
   * Set only on a success report; onDestroy reports it as type 1, otherwise as 2.
   */
  private boolean certificated;

  /**
   * A result of -1, which is also the value kept when err cannot be parsed, maps to the generic
   * bind-failure text; any other result shows the page's own error_msg.
   */
  private String getErrorMessage(int result, String msg) {
    String message = "";
    if (result == -1) {
      message = ResourceUtil.getStringByName(this, "kwai_certification_bind_fail");
    } else {
      message = msg;
    }

    return message;
  }

  private void initViews() {
    webView = (WebView) ResourceUtil.findViewByName(this, "webview");
    progressBar = (ProgressBar) ResourceUtil.findViewByName(this, "progressBar");
    closeButton = (ImageView) ResourceUtil.findViewByName(this, "close_btn");
    tipView = (TextView) ResourceUtil.findViewByName(this, "tv_tip");
    View rootView = ResourceUtil.findViewByName(this, "root_view");

    // The bar stays visible until the page reports progress 100.
    progressBar.setVisibility(View.VISIBLE);
    // Order matters: setupWebView needs the webView found above, and syncCookies at the end needs
    // the extras read before this method runs.
    clearCookies();
    setupWebView();
    // Without a network the page is not loaded and the tip is shown; tapping the tip retries once
    // a network is present.
    if (!TextUtils.isEmpty(NetworkTypeUtil.getActiveNetworkType(this))) {
      webView.loadUrl(certificationUrl);
      tipView.setVisibility(View.GONE);
    } else {
      tipView.setVisibility(View.VISIBLE);
    }

    // Outside a forced run, tapping the root or the close button finishes the page and reports
    // -101 to the callbacks.
    if (!GlobalConfig.isCertForce()) {
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
          notifyCancelled();
        }
      });
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
          notifyCancelled();
        }
      });
    } else {
      closeButton.setVisibility(View.GONE);
    }

    tipView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!TextUtils.isEmpty(NetworkTypeUtil.getActiveNetworkType(UserCertificationActivity.this))) {
          webView.loadUrl(certificationUrl);
          tipView.setVisibility(View.GONE);
        }
      }
    });

    syncCookies();
  }

  /**
   * These extra keys must match those read in readExtras.
   */
  public static void start(Activity activity, String appId, String gameId, String gameToken) {
    Intent intent = new Intent(activity, UserCertificationActivity.class);
    intent.putExtra("extra_appid", appId);
    intent.putExtra("extra_game_token", gameToken);
    intent.putExtra("extra_game_id", gameId);
    activity.startActivity(intent);
  }

  private void readExtras(Intent intent) {
    gameId = intent.getStringExtra("extra_game_id");
    appId = intent.getStringExtra("extra_appid");
    gameToken = intent.getStringExtra("extra_game_token");
  }

  /**
   * Removes all cookies, then sets game_id, game_token and app_id for the certification URL; a
   * null extra is sent as the text "null". Failures are only logged.
   */
  private void syncCookies() {
    try {
      Log.d("syncCookie", certificationUrl);
      CookieSyncManager.createInstance(this);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      cookieManager.removeSessionCookie();
      cookieManager.removeAllCookie();
      cookieManager.setCookie(certificationUrl, "game_id=" + gameId);
      cookieManager.setCookie(certificationUrl, "game_token=" + gameToken);
      cookieManager.setCookie(certificationUrl, "app_id=" + appId);
      CookieSyncManager.getInstance().sync();
    } catch (Exception e) {
      Log.e("syncCookie", e.toString());
    }
  }

  private void setupWebView() {
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setDefaultTextEncodingName("UTF-8");
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.clearCache(true);
    //chrome远程调试，4.4以上版本可以使用。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      // Remote debugging of page contents is turned on only for debuggable builds on API 19 and
      // above.
      WebView.setWebContentsDebuggingEnabled(true);
    }

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error stops the load instead of proceeding.
        handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Bridge URLs are consumed here and never loaded; all other URLs keep the default
        // handling.
        if (url.startsWith("jsbridge://realName")) {
          Uri uri = Uri.parse(url);
          final String status = uri.getQueryParameter("status");
          final String err = uri.getQueryParameter("err");

          // Handled on the UI thread because it shows toasts and dialogs and finishes the
          // activity.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Callbacks hear of success before finish; the background query then refreshes the
              // stored flags and the cache with the new certificated state.
              if ("1".equals(status)) {
                Toast.makeText(UserCertificationActivity.this, "实名认证成功", Toast.LENGTH_SHORT).show();
                notifySuccess();
                certificated = true;
                finish();
                AsyncTask.execute(new Runnable() {
                  @Override
                  public void run() {
                    CertificationChecker.queryCertification(CertificationManager.getAppContext(), appId,
                        gameId, gameToken);
                  }
                });
              } else {
                String errorMsg = "";
                int result = -1;
                try {
                  // For example err {"result":3,"error_msg":"x"} shows x in the dialog, while a
                  // missing or malformed err keeps result -1 and shows the bind-failure text.
                  JSONObject jsonObject = new JSONObject(err);
                  result = jsonObject.optInt("result", -1);
                  errorMsg = jsonObject.optString("error_msg");
                } catch (Exception e) {
                  Log.e("UCA", " json parse error");
                }
                new CertificationTipDialog(UserCertificationActivity.this)
                    .setMessage(getErrorMessage(result, errorMsg)).show();
              }
            }
          });
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        finish();
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar == null) {
          return;
        }
        // At 100 the bar hides; any lower value updates it and shows it again.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setProgress(newProgress);
          progressBar.setVisibility(View.VISIBLE);
        }
        super.onProgressChanged(view, newProgress);
      }
    });
  }


  /**
   * Each registered callback gets -101, including the one-shot wrapper from CertificationChecker,
   * which removes itself during this loop.
   */
  private void notifyCancelled() {
    List<CertificationCallback> callbacks = CertificationManager.getCallbacks();
    if (callbacks != null) {
      for (CertificationCallback callback : callbacks) {
        callback.onCertificationFailure(-101, " cancel by user");
      }
    }
  }

  private void notifySuccess() {
    List<CertificationCallback> callbacks = CertificationManager.getCallbacks();
    if (callbacks != null) {
      for (CertificationCallback callback : callbacks) {
        callback.onCertificationSuccess();
      }
    }
  }

  private void clearCookies() {
    CookieSyncManager.createInstance(webView.getContext());
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
  }

  /**
   * Overridden so every finish closes without a transition animation.
   */
  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(0, 0);
  }

  @Override
  public void onBackPressed() {
    // Back first walks the page history; at its root it leaves and reports a cancel, unless
    // certification is forced, in which case it does nothing.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      if (!GlobalConfig.isCertForce()) {
        super.onBackPressed();
        overridePendingTransition(0, 0);
        notifyCancelled();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_user_certification_h5"));
    if (TextUtils.isEmpty(certificationUrl)) {
      finish();
      overridePendingTransition(0, 0);
    } else {
      readExtras(getIntent());
      initViews();
    }
  }

  /**
   * Reports the statistics event, then detaches the WebView from its parent before destroying it;
   * an IllegalArgumentException during teardown is only printed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    HashMap<String, String> map = new HashMap<>();
    map.put("type", certificated ? "1" : "2");
    GlobalConfig.reportStatistics("allin_sdk_realname", map);
    if (webView != null) {
      try {
        if (webView.getParent() != null) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.freeMemory();
        webView.destroy();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }

      webView = null;
    }
  }

  /**
   * A new intent reuses this instance, so extras are read again and the views, page load and
   * cookies are set up anew.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    readExtras(intent);
    initViews();
  }
}
