/*
 * Callback contract for the web view activity. jsParser is consulted for each url before it loads.
 * The other methods relay activity results, permission results, back presses, page completion,
 * cookie sync and teardown, each with the WebView, activity or url it concerns.
 */
package com.kwai.opensdk.common.globalconfig;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

/**
 * Host-supplied JS bridge for KwaiWebViewActivity. The activity forwards its page and lifecycle
 * events here when the host registers one.
 */
public interface JSBridgeProxy {
    /**
     * @return true when the url was handled and the WebView must not load it
     */
    boolean jsParser(WebView webView, WebViewTitleBarListener listener, Activity activity, String pageUrl, String url);

    void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onDestory(String url);

    void syncCookie(String url);

    void onBackPressed(WebView webView, Activity activity);

    void onPageLoaded(WebView webView, WebViewTitleBarListener listener);
}
