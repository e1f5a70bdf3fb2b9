/*
 * The constructor inflates the web view layout by resource name, wires the back button and a
 * WebViewClient, and starts loading at once, so the page is live before getView is first called.
 * The client checks every navigation: a url starting with the login result prefix is captured as
 * the result instead of loaded, and every other url loads normally. The progress bar is hidden
 * when a page finishes and is never made visible again here.
 */
package com.kwai.opensdk.login.request.h5;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;

/**
 * H5 (phone number) authorization page. Shows extra_url, the authorize page, in a WebView inside
 * the page stack. When the page redirects to <package>://login/result, the page below gets
 * onActivityResult(requestCode, RESULT_OK, intent with extra result=<redirect url>); the back
 * button gives RESULT_CANCELED with no data. The caller sets request code 1000.
 */
public class H5LoginIntentRequest extends BaseActivityPage {

    private final View rootView;

    public H5LoginIntentRequest(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = LayoutInflater.from(activity)
                .inflate(ResourceUtil.getLayoutId(activity, "activity_kwai_webview"), null);
        // These lookups are used without null checks, so the layout must contain views named
        // webview, progressBar and back_iv.
        WebView webView = (WebView) ResourceUtil.findChildViewByName(activity, rootView, "webview");
        final ProgressBar progressBar = (ProgressBar) ResourceUtil.findChildViewByName(activity, rootView, "progressBar");
        View backButton = ResourceUtil.findChildViewByName(activity, rootView, "back_iv");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, null);
                finishPage();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix is rebuilt from the view's context on each navigation. On a match,
                // returning true stops the WebView from loading the redirect target, and the page
                // finishes with that url as its result.
                if (url.startsWith(UrlBuilder.getLoginResultUri(view.getContext()))) {
                    Intent data = new Intent();
                    data.putExtra("result", url);
                    setResult(Activity.RESULT_OK, data);
                    finishPage();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(intent.getStringExtra("extra_url"));
    }

    @Override
    public View getView() {
        return rootView;
    }
}
