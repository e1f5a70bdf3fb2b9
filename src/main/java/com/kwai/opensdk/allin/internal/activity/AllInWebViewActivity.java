/*
 * Shows a full-screen WebView for a URL passed in intent extras, loaded by GET or POST, with an
 * optional title bar. readIntentExtras fills the fields, then initViews binds the views, clears
 * cookies, configures the WebView and starts the load; onNewIntent repeats both steps on the same
 * activity. Link clicks, the top-right button, back presses, activity results and permission
 * results all go through one WebViewJsBridgeProxyManager, which drives the title bar via
 * titleBarListener. onDestroy detaches and destroys the WebView.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.AndroidBug5497Workaround;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.allin.internal.utils.TestUtil;

import java.util.Map;

public class AllInWebViewActivity extends Activity {

    private RelativeLayout titleBar;
    private ImageView backImageView;

    private TextView titleTextView;

    private TextView rightTextView;

    private ProgressBar progressBar;
    private ImageView rightRedDotView;
    private WebView webView;

    /**
     * Cleared when the bridge consumes a URL, so onProgressChanged hides the bar instead of
     * showing progress for a load that never happens; set again for ordinary navigation.
     */
    private boolean progressVisible = true;

    private int loadMethod = 0;//0 用get方法加载, 1 用post方法加载
    private String url;
    private String title;
    private boolean showTitleBar;
    private String postData = "";
    /**
     * When non-null, sent as request headers on the GET path only.
     */
    private Map<String, String> extraHeaders = null;
    /**
     * True makes syncCookies wipe every stored cookie before the page loads.
     */
    private boolean cookieEnabled = true;
    private WebViewJsBridgeProxyManager bridgeManager = new WebViewJsBridgeProxyManager();

    /**
     * Handed to the bridge manager on every dispatched URL and every finished page, so page script
     * can set the right-hand button text, its click action and the red dot.
     */
    private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {
        @Override
        public void setRightBtnText(String btnText, View.OnClickListener listener) {
            // Empty text hides the button, drops its click listener and also hides the red dot, so
            // a dot is never left beside a missing button.
            if (TextUtils.isEmpty(btnText)) {
                rightTextView.setVisibility(View.GONE);
                rightTextView.setOnClickListener(null);
                rightRedDotView.setVisibility(View.GONE);
            } else {
                rightTextView.setVisibility(View.VISIBLE);
                rightTextView.setText(btnText);
                rightTextView.setOnClickListener(listener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean isVisible) {
            if (isVisible) {
                rightRedDotView.setVisibility(View.VISIBLE);
            } else {
                rightRedDotView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtil.getLayoutId(this, "allin_activity_kwai_webview"));
        readIntentExtras(getIntent());
        // Without a URL the activity closes before initViews, so webView stays null and onDestroy
        // skips teardown.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        initViews();

        AndroidBug5497Workaround.attachTo(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Fields are overwritten from the new intent, and initViews runs again on the same views,
        // reinstalling the clients and reloading the page.
        readIntentExtras(intent);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        webView = (WebView) findViewById(ResUtil.getId(this, "webview"));
        backImageView = (ImageView) findViewById(ResUtil.getId(this, "back_iv"));
        titleTextView = (TextView) findViewById(ResUtil.getId(this, "title_tv"));
        titleBar = (RelativeLayout) findViewById(ResUtil.getId(this,"title_bar"));
        progressBar = (ProgressBar) findViewById(ResUtil.getId(this,"progressBar"));
        rightTextView = (TextView) findViewById(ResUtil.getId(this,"right_tv"));
        rightRedDotView = (ImageView) findViewById(ResUtil.getId(this, "red_dot_iv"));

        progressBar.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }

        if (showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The cookie wipe runs before bridgeManager.syncCookies(url, true), so it cannot undo
        // anything that call writes. configureWebView runs before the load, so its clients see the
        // first request.
        syncCookies();
        configureWebView();
        bridgeManager.syncCookies(url, true);
        // A loadMethod other than 0 or 1 loads nothing.
        if(loadMethod == 0) {
            if(extraHeaders != null) {
                webView.loadUrl(url, extraHeaders);
            } else {
                webView.loadUrl(url);
            }
        } else if(loadMethod == 1) {
            // The body is sent as UTF-8 bytes; any exception is only logged, leaving the WebView
            // blank.
            try{
                webView.postUrl(url,postData.getBytes("utf-8"));
            }catch (Exception e){
                Log.e("AllInWebViewActivity", e.toString());
            }
        }

        setupTestTools(titleTextView);
    }

    private void setupTestTools(View titleView) {
        TestUtil.bindTestEntry(titleView, this);
    }

    private void configureWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with clearCache, this makes every initViews pass fetch fresh content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        // Mixed HTTP content is blocked on API 21 and up; older versions keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Remote debugging of page content is turned on only in the test environment, and only on
        // API 19 and up.
        if(Constant.openTestEnv){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

        }

        webView.setWebViewClient(new BridgeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page calling window.close finishes the whole activity.
                finish();
            }

            //获取WebView标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleTextView.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress){
                if(progressBar == null) {
                    return;
                }
                // For example, progress 40 with progressVisible true shows the bar at 40, while
                // 100 or a bridge-consumed URL hides it.
                if(newProgress != 100 && progressVisible) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            };


        });
    }

    private void readIntentExtras(Intent intent) {
        // Absent extras fall back to a shown title bar, GET loading (0) and cookie wiping on; url,
        // title and postData become null.
        Bundle extras = intent.getExtras();
        url = extras.getString("extra_url");
        title = extras.getString("extra_title");
        showTitleBar = extras.getBoolean("extra_need_show_title", true);
        loadMethod = extras.getInt("extra_load_url_method", 0);
        postData = extras.getString("extra_post_param");
        cookieEnabled = extras.getBoolean("extra_cookie", true);
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the bridge manager, which receives the WebView and
        // this activity; the default Activity back behaviour is never invoked here.
        bridgeManager.goBack(webView, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            try {
                // The WebView is detached from its parent before destroy. An
                // IllegalArgumentException is swallowed, so the field is still nulled and
                // notifyPageLoaded still runs.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException e) {

            }
            webView = null;
            // Runs only when a WebView was created, passing the URL from the last intent read.
            bridgeManager.notifyPageLoaded(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result is passed to the bridge manager together with the WebView,
        // whatever the request code.
        bridgeManager.handleUploadResult(webView, this, requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded with the WebView, regardless of request code.
        bridgeManager.handlePermissionResult(webView, this, requestCode, permissions, grantResults);
    }

    private void syncCookies(){
        if(cookieEnabled) {
            // CookieSyncManager must exist before CookieManager on older Android. removeAllCookie
            // clears cookies for every site shared by the app's WebViews, not only this URL.
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }

    class BridgeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The parameter url shadows the field, so the page's starting URL is passed explicitly
            // beside the requested one. A true result means the bridge handled it and the WebView
            // does not navigate.
            if (bridgeManager.dispatchJsBridgeUrl(webView, titleBarListener, AllInWebViewActivity.this, AllInWebViewActivity.this.url, url)) {
                progressVisible = false;
                return true;
            }
            progressVisible = true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load; no certificate problem is allowed through.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A non-empty document title replaces the current one, and the bridge manager
            // re-evaluates the top-right button after every finished page.
            String pageTitle = view.getTitle();
            if (!TextUtils.isEmpty(pageTitle)) {
                titleTextView.setText(pageTitle);
            }
            bridgeManager.setupTopRightButton(webView,titleBarListener);
        }
    }
}
