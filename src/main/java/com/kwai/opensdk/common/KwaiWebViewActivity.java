/*
 * Full-screen activity that loads a URL from intent extras into a WebView by GET or POST, shows a
 * progress bar and a title bar, and reports back to the caller through setResult. The request-code
 * extra selects special URL handling in KwaiWebViewClient: capturing a login result, handing off
 * payment links, or jumping to login and bind screens. When GlobalConfig holds a JS bridge proxy,
 * that proxy gets hooks for cookie sync, page load, URL parsing, back press, activity results,
 * permissions and destroy. onCreate and onNewIntent both read the extras and, for a non-empty url,
 * build the page through initViews.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.globalconfig.WebViewTitleBarListener;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.login.LoginMessage;
import com.kwai.opensdk.login.LoginPage;

import java.util.HashMap;
import java.util.Map;

public class KwaiWebViewActivity extends Activity {

    /**
     * The page to load. It is also passed to the JS bridge for cookie sync, URL parsing and
     * destroy, and it is replaced after a login result in onActivityResult.
     */
    private String url;
    private String title;
    private boolean showTitleBar;
    private WebView webView;
    private ImageView backButton;
    private TextView title_tv;
    private RelativeLayout title_bar;
    private ProgressBar progressBar;
    /**
     * Set false by shouldOverrideUrlLoading when the client handles a URL itself, so
     * onProgressChanged hides the progress bar instead of showing progress.
     */
    private boolean loadingVisible = true;
    /**
     * From extra_request_code. The values 1000, 1001 and 1003 select special handling in
     * shouldOverrideUrlLoading, and 1001 also adds a Referer header.
     */
    private int requestCode;
    private int loadMethod = 0;  // 0:get 1:post
    /**
     * POST body from extra_post_param, sent as UTF-8 bytes when loadMethod is 1.
     */
    private String postData = "";

    /**
     * Null except for request 1001. When set, it is used for the first GET and for every URL that
     * shouldOverrideUrlLoading reloads in that mode.
     */
    private Map<String, String> extraHeaders = null;
    private TextView rightButton;
    private ImageView redDotView;


    /**
     * Passed to the JS bridge so page script can label, show or hide the right title-bar button
     * and its red dot. An empty text hides the button, removes its click listener and also hides
     * the dot.
     */
    private WebViewTitleBarListener titleBarListener = new WebViewTitleBarListener() {
        @Override
        public void setRightButton(String text, View.OnClickListener onClickListener) {
            if (TextUtils.isEmpty(text)) {
                rightButton.setVisibility(View.GONE);
                rightButton.setOnClickListener(null);
                redDotView.setVisibility(View.GONE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(text);
                rightButton.setOnClickListener(onClickListener);
            }
        }

        @Override
        public void setRedDotVisible(boolean show) {
            redDotView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Binds views by resource name through ResourceUtil, then sets the progress bar, title,
     * title-bar visibility and back button before preparing and loading the page.
     */
    private void initViews() {
        webView = (WebView) ResourceUtil.findViewByName(this, "webview");
        backButton = (ImageView) ResourceUtil.findViewByName(this, "back_iv");
        title_tv = (TextView) ResourceUtil.findViewByName(this, "title_tv");
        title_bar = (RelativeLayout) ResourceUtil.findViewByName(this, "title_bar");
        progressBar = (ProgressBar) ResourceUtil.findViewByName(this, "progressBar");
        rightButton = (TextView) ResourceUtil.findViewByName(this, "right_tv");
        redDotView = (ImageView) ResourceUtil.findViewByName(this, "red_dot_iv");

        progressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            title_tv.setText(title);
        }
        title_bar.setVisibility(showTitleBar ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(false);
            }
        });

        // Must run before syncCookie below; otherwise the cookies the bridge sets for url would be
        // wiped before the first request.
        clearCookies();

        configureWebView();

        // 1001: sdk发起的充值
        if (requestCode == 1001) {
            extraHeaders = new HashMap<>(1);
            extraHeaders.put("Referer", "https://checkout.service.example");
        }

        //加载前同步cookie
        if (GlobalConfig.getJsBridgeProxy() != null) {
            GlobalConfig.getJsBridgeProxy().syncCookie(url);
        }

        // loadMethod 0 issues a GET, with the extra headers when present, and 1 posts postData as
        // UTF-8; any other value loads nothing.
        if (loadMethod == 0) {
            if (extraHeaders != null) {
                webView.loadUrl(url, extraHeaders);
            } else {
                webView.loadUrl(url);
            }
        } else if (loadMethod == 1) {
            // Any exception from encoding or posting the body is logged, and nothing is loaded.
            try {
                webView.postUrl(url, postData.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e("KwaiWebViewActivity", e.toString());
            }
        }

    }

    /**
     * Missing extras fall back to request code 0, a shown title bar and GET; url, title and
     * postData come back null when absent.
     */
    private void readIntentExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        url = bundle.getString("extra_url");
        title = bundle.getString("extra_title");
        requestCode = bundle.getInt("extra_request_code", 0);
        showTitleBar = bundle.getBoolean("extra_need_show_title", true);
        loadMethod = bundle.getInt("extra_load_url_method", 0);
        postData = bundle.getString("extra_post_param");
    }

    /**
     * finish当前WebViewActivity
     *
     * @param result 为true时，由前面的Activity处理数据， 为false时，返回RESULT_CANCELED
     */
    private void finishWithResult(boolean result) {
        // true means the caller has already called setResult, as on the login path in
        // shouldOverrideUrlLoading, so only finish is needed here.
        if (!result) {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    /**
     * Turns on JavaScript and script-opened windows. It disables caching and clears the cache so
     * each load refetches, and on Lollipop and later it blocks HTTP content inside an HTTPS page.
     */
    private void configureWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new KwaiWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView webView) {
                super.onCloseWindow(webView);
                finishWithResult(false);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // set webview loading process
                if (progressBar == null) {
                    return;
                }
                // Progress 100, or a URL the client handled itself, hides the bar. For example,
                // progress 40 during a normal load shows the bar at 40.
                if (progress == 100 || !loadingVisible) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(webView, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Page titles replace the extra_title set in initViews; an empty title keeps the
                // current text.
                if (!TextUtils.isEmpty(title)) {
                    title_tv.setText(title);
                }
            }
        });

        // Remote WebView debugging is enabled only in the test environment, on KitKat and later.
        if (GlobalConfig.isTestEnv()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

    }

    /**
     * Removes all cookies from the app-wide WebView cookie store, not only this page's cookies.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    class KwaiWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load, the title is refreshed from the document and the JS bridge
            // gets the page and the title-bar controls.
            super.onPageFinished(view, url);

            String title = view.getTitle();
            if (!TextUtils.isEmpty(title)) {
                title_tv.setText(title);
            }

            if (GlobalConfig.getJsBridgeProxy() != null) {
                GlobalConfig.getJsBridgeProxy().onPageLoaded(view, titleBarListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            // 1000: 登录
            if (requestCode == 1000
                    && url.startsWith(UrlBuilder.getLoginResultUri(KwaiWebViewActivity.this))) {
                // Posts setResult and finish to the UI thread; returning true keeps the WebView
                // from trying to load the custom scheme.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("result", url);
                        setResult(RESULT_OK, intent);
                        finishWithResult(true);
                    }
                });
                loadingVisible = false;
                return true;
            } else if (requestCode == 1001) {//sdk发起的充值
                // Links with this prefix are handed to another app through an ACTION_VIEW intent.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent viewIntent = new Intent();
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));
                    startActivity(viewIntent);
                } else if (url.startsWith("https://checkout.service.example")) {
                    finishWithResult(false);
                    return false;
                } else {
                    // Every other URL is reloaded by hand, so the Referer header goes with each
                    // navigation in this mode.
                    view.loadUrl(url, extraHeaders);
                }
                loadingVisible = false;
                return true;
            } else if (requestCode == 1003) {
                // For request 1003, the login scheme opens a LoginPage with EXTRA_CODE 3001, the
                // same value onActivityResult checks. It goes through the existing PageManager, or
                // through one created for this activity when none exists.
                if (url.startsWith(UrlBuilder.getLoginUri())) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_CODE", 3001);
                    LoginPage loginPage = new LoginPage(KwaiWebViewActivity.this, intent);


                    PageManager manager = null;
                    PageManager pageManager = PageManager.getInstance();
                    if (pageManager != null) {
                        manager = pageManager;
                    } else {
                        manager = PageManager.createFor(KwaiWebViewActivity.this);
                    }
                    manager.push(loginPage);
                    loadingVisible = false;
                    return true;
                } else if (url.startsWith(UrlBuilder.getBindUri())) {
                    BindActivity.start(KwaiWebViewActivity.this, null);
                    loadingVisible = false;
                    return true;
                }
            }

            // The bridge may claim any remaining URL. It receives both the url this activity
            // started with and the URL being navigated to.
            if (GlobalConfig.getJsBridgeProxy() != null
                    && GlobalConfig.getJsBridgeProxy().jsParser(webView, titleBarListener, KwaiWebViewActivity.this, KwaiWebViewActivity.this.url, url)) {
                loadingVisible = false;
                return true;
            }

            // Unclaimed URLs show the progress bar again and get the default WebViewClient
            // handling.
            loadingVisible = true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Any SSL certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must be set before initViews, because the views are found by name in it. An
        // empty or missing url finishes the activity as cancelled before any view is touched.
        setContentView(ResourceUtil.getLayoutId(this, "activity_kwai_webview"));
        readIntentExtras(getIntent());

        if (TextUtils.isEmpty(url)) {
            finishWithResult(false);
            return;
        }

        initViews();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK reloads. 2001 reloads the current url. 3001 with data rebuilds url as a
        // game redirect to the user centre from the app id and game token, syncs cookies, then
        // loads it; 3001 without data reloads the old url.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2001) {
                webView.loadUrl(url);
            } else if (requestCode == 3001) {
                if (data != null) {
                    LoginMessage message = new LoginMessage(data.getExtras());
                    url = UrlBuilder.getRedirectUrl(KwaiAPIFactory.getAppId(),
                            KwaiAPIFactory.getGameToken().getGameId(),
                            KwaiAPIFactory.getGameToken().getGameToken(),
                            UrlBuilder.getUserCenterUrl(KwaiAPIFactory.getReportMode()));
                    if (GlobalConfig.getJsBridgeProxy() != null) {
                        GlobalConfig.getJsBridgeProxy().syncCookie(url);
                    }
                }
                webView.loadUrl(url);
            }
        }

        // The bridge sees every result, OK or not, after any reload above.
        if (GlobalConfig.getJsBridgeProxy() != null) {
            GlobalConfig.getJsBridgeProxy().onActivityResult(webView, this,
                    requestCode, resultCode, data);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the view from its parent and clears its history, cache and content before
        // destroying it.
        if (webView != null) {
            try {
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank"); // clearView() should be changed to loadUrl("about:blank"), since
                // clearView() is deprecated
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException e) {
            }
            webView = null;

            // The bridge's destroy hook runs only when a WebView existed, that is, when onCreate
            // got past the empty-url check.
            if (GlobalConfig.getJsBridgeProxy() != null) {
                GlobalConfig.getJsBridgeProxy().onDestory(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a bridge configured, back handling is left entirely to it, even when the WebView
        // has history.
        if (GlobalConfig.getJsBridgeProxy() != null) {
            GlobalConfig.getJsBridgeProxy().onBackPressed(webView, this);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent replaces url, title, request code, title-bar flag and load method, then
        // reruns initViews. That clears cookies again and loads the new page in the same WebView.
        readIntentExtras(intent);
        if (TextUtils.isEmpty(url)) {
            finishWithResult(false);
            return;
        }
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the bridge; without one they are dropped.
        if (GlobalConfig.getJsBridgeProxy() != null) {
            GlobalConfig.getJsBridgeProxy().onRequestPermissionsResult(webView, this,
                    requestCode, permissions, grantResults);
        }
    }
}
