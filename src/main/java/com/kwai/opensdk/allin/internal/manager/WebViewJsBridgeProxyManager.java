package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.task.UserFeedBackStatusTask;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.ImageUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <pre>
 *
 *     jsbridge://[upload, goBack, finish, getGameUid, feedbackLog, openNativeWebview, getDefaultHeaders, checkShowFeedback, setTopRightBtnStyle]
 * </pre>
 */
public class WebViewJsBridgeProxyManager {

    /**
     * Implemented by the hosting screen; the bridge uses it to toggle the red dot and to set the
     * right button's text and click action.
     */
    public interface TitleBarListener {

        void setRightRedDotVisible(boolean show);

        void setRightBtnText(String text, View.OnClickListener onClickListener);
    }

    /**
     * Holds the latest request Uri per action, stored only when it carries a non-empty callback.
     * Replies read the callback from here when they are sent, so a newer request for the same
     * action redirects a pending reply. An action sent without a callback has no entry here.
     */
    private Map<String, Uri> callbackUris = new HashMap<>();

    /**
     * @return 是否处理型jsbridge地址，如果未处理，则交给wevbview处理
     */
    public boolean dispatchJsBridgeUrl(final WebView view, final TitleBarListener titleBarListener, final Activity activity, String url, String jsbridgeUrl) {
        // url is the page currently shown, and jsbridgeUrl is the requested address. Returning
        // false lets the WebView handle the request itself.
        if (!isTrustedHost(url)) {
            return false;
        }
        Uri uri = Uri.parse(jsbridgeUrl);
        String schema = uri.getScheme();
        String action = uri.getAuthority();
        if (TextUtils.isEmpty(schema) || TextUtils.isEmpty(action)) {
            return false;
        }
        if (!schema.equals("jsbridge")) {
            return false;
        }
        final String callback = uri.getQueryParameter("callback");
        if (!TextUtils.isEmpty(callback)) {
            callbackUris.put(action, uri);
        }
        // Stays true for every recognized action except goBack with no history; unknown actions
        // reset it to false.
        boolean dispatched = true;
        switch (action) {

            case "setTopRightBtnStyle":
                String hasNew = uri.getQueryParameter("hasNew");
                boolean show = false;
                // Only the exact value "1" shows the dot; a missing or any other value hides it.
                if ("1".equals(hasNew)) {
                    show = true;
                }
                if (titleBarListener != null) {
                    if (show) {
                        titleBarListener.setRightRedDotVisible(true);
                    } else {
                        titleBarListener.setRightRedDotVisible(false);
                    }
                }
                break;

            case "goBack":
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    // With no page history, report the request as unhandled so the WebView
                    // processes the URL.
                    dispatched = false;
                }
                break;

            case "finish":
                activity.finish();
                break;

            case "getDefaultHeaders":
                sendDefaultHeaders(view);
                break;

            case "openNativeWebview":
                openNativeWebView(activity, uri);
                break;

            case "checkShowFeedback":
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Replies 1 or 0 to the callback parsed from this request, not to the one in
                    // callbackUris.
                    jsonObject.put("result", AllInFeedBackClient.isFeedBackEnabled() ? 1 : 0);
                    WeakReference<WebView> wr = new WeakReference<>(view);
                    callJavascript(wr, callback, jsonObject, null);
                } catch (Exception e) {
                    Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                }
                break;

            case "feedbackLog":
                uploadFeedbackLog(view);
                break;

            case "getGameUid":
                sendGameUid(view);
                break;

            case "upload":
                // Without storage permission, nothing is picked: on Android 6.0+ the permission is
                // requested, and the page must send upload again after it is granted. The action
                // still counts as handled.
                if (!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        //6.0才用动态权限
                    } else {
                        PermissionUtil.requestPermission(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                    }
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // 9001 must match the request code checked in handleUploadResult.
                activity.startActivityForResult(intent, 9001);
                break;

            default:
                dispatched = false;
                break;

        }
        return dispatched;
    }

    public void handleUploadResult(final WebView view, final Activity activity, int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks, and picks made with no stored "upload"
        // request. The page first gets result 2, then either result 1 with fileUrl or the failure
        // code with error_msg.
        if (resultCode == Activity.RESULT_OK && requestCode == 9001) {
            if (data.getData() != null && callbackUris.get("upload") != null) {
                //选取图片成功
                final WeakReference<WebView> weakReference = new WeakReference<>(view);
                Uri uri = data.getData();
                try {
                    String path = AllInSdkUtil.getPathFromUri(activity, uri);
                    File tempFile = new File(path);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("result", 2);
                        callJavascript(weakReference, callbackUris.get("upload").getQueryParameter("callback"), jsonObject, null);
                    } catch (Exception e) {
                        Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                    }

                    // scale is a fraction of 100: "0.6" gives quality 60, and an absent value
                    // keeps 80. A non-numeric value throws into the outer catch after result 2 was
                    // already sent, so no upload starts.
                    String raw = callbackUris.get("upload").getQueryParameter("scale");
                    int quality = 80;
                    if (!TextUtils.isEmpty(raw)) {
                        quality = (int) (Float.valueOf(raw) * 100);
                    }
                    uploadImage(tempFile, quality, new OkHttpManager.UploadListener() {
                        @Override
                        public void onProgress(long current, long total, boolean done) {

                        }

                        @Override
                        public void onError(int code, String msg) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("result", code);
                                jsonObject.put("error_msg", msg);
                                // The callback is reread when the reply is sent, so it goes to the
                                // most recent upload request.
                                callJavascript(weakReference, callbackUris.get("upload").getQueryParameter("callback"), jsonObject, null);
                            } catch (Exception e) {
                                Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                            }
                        }

                        @Override
                        public void onSuccess(String pre, String path) {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("result", 1);
                                jsonObject.put("fileUrl", pre + path);
                                callJavascript(weakReference, callbackUris.get("upload").getQueryParameter("callback"), jsonObject, null);
                            } catch (Exception e) {
                                Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                }
            }
        }
    }

    /**
     * Shows a toast only when the storage request's first result is not granted. Every permission
     * result, for any request code, is then forwarded to all registered lifecycle listeners.
     */
    public void handlePermissionResult(final WebView view, final Activity activity, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, activity.getResources().getString(ResUtil.getStringId(activity, "allin_no_storage_permission")), Toast.LENGTH_SHORT).show();
            }
        }
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

        }
    }

    /**
     * Compression runs on a background thread. Listener callbacks arrive on whatever thread
     * FileUploadManager uses; callJavascript then moves them to the main thread.
     */
    private void uploadImage(final File file, final int compressQuality, final OkHttpManager.UploadListener listener) {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                final File compressedFile = ImageUtil.compressImage(file, compressQuality);
                FileUploadManager.uploadFile(compressedFile, new OkHttpManager.UploadListener() {
                    @Override
                    public void onProgress(long current, long total, boolean done) {
                        if (listener != null) {
                            listener.onProgress(current, total, done);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (listener != null) {
                            listener.onError(code, msg);
                        }
                        // compressImage may return the original file, so only a separate
                        // compressed copy is deleted; the user's picked image is kept.
                        if (!compressedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                            compressedFile.delete();
                        }
                    }

                    @Override
                    public void onSuccess(String pre, String path) {
                        if (listener != null) {
                            listener.onSuccess(pre, path);
                        }
                        if (!compressedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                            compressedFile.delete();
                        }
                    }
                });
            }
        });
    }

    private void sendGameUid(WebView webView) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The user id is converted to text, so the page always receives a string.
            String uid = String.valueOf(AllInFeedBackClient.getGameUserId());
            jsonObject.put("uid", uid);
            WeakReference<WebView> wr = new WeakReference<>(webView);
            // If the request had no callback, the map lookup is null; the exception is only logged
            // and no reply is sent.
            callJavascript(wr, callbackUris.get("getGameUid").getQueryParameter("callback"), jsonObject, null);
        } catch (Exception e) {
            Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
        }
    }

    private void callJavascript(final WeakReference<WebView> wr, final String callback, final JSONObject json, final ValueCallback<String> resultCallback) {
        // Checked before posting to skip work for a collected WebView, and again inside the
        // Runnable because collection can happen before the main thread runs it.
        if (wr == null || wr.get() == null) {
            //Webview不存在，直接返回
            return;
        }
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (wr == null || wr.get() == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // For callback "cb" and {"result":1}, this runs javascript:cb({"result":1}).
                    // Older devices use a javascript: URL in loadUrl, which returns no result.
                    wr.get().evaluateJavascript("javascript:" + callback + "(" + json.toString() + ")", resultCallback);
                } else {
                    wr.get().loadUrl("javascript:" + callback + "(" + json.toString() + ");");
                }
            }
        });
    }

    public void notifyPageLoaded(String url) {
        // The URL must equal the feedback center or user center URL exactly; only the first
        // UserFeedBackStatusTask found is refreshed.
        if (Constant.getFeedbackCenterUrl().equals(url) ||
                Constant.getUserCenterUrl().equals(url)) {
            for (TaskDispatchManager.DispatchTask task : TaskDispatchManager.getTasks()) {
                if (task instanceof UserFeedBackStatusTask) {
                    ((UserFeedBackStatusTask) task).requestStatusAsync();
                    break;
                }
            }
        }

    }

    public void syncCookies(String url, boolean isUrlChange) {
        // Cookies are written only for https pages on the two domain suffixes accepted by
        // isTrustedHost.
        if (!isTrustedHost(url)) {
            return;
        }
        try {
            Flog.debug("syncCookie", url);
            // createInstance must run before getInstance().sync() at the end.
            CookieSyncManager.createInstance(GlobalData.getApplication());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // A URL change clears every stored cookie first, so values from an earlier page or
            // account are not kept.
            if (isUrlChange) {
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
            }
            cookieManager.setCookie(url, "game_id=" + AllInSDKClient.getGameId());
            cookieManager.setCookie(url, "game_token=" + UserPlugin.getInstance().getAccountToken());
            cookieManager.setCookie(url, "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id"));

            String domain = ".mediashare.example";
            // getHost is non-null here because isTrustedHost already required a host. Hosts not
            // ending in the first suffix get cookies on the second suffix's domain.
            if (Uri.parse(url).getHost().endsWith(".videoapp.example")) {
                domain = ".videoapp.example";
            }
            cookieManager.setCookie(domain, "game_id=" + AllInSDKClient.getGameId());
            cookieManager.setCookie(domain, "game_token=" + UserPlugin.getInstance().getAccountToken());
            cookieManager.setCookie(domain, "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id"));

            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Flog.error("syncCookie", e.toString());
        }
    }


    private boolean isTrustedHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (!TextUtils.isEmpty(host)) {
            if (host.endsWith(".videoapp.example")) {
                return true;
            } else if (host.endsWith(".mediashare.example")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Follows the upload pattern: result 2 at once, then the final outcome. On success only path
     * is sent as fileUrl, whereas the image upload joins pre and path.
     */
    private void uploadFeedbackLog(final WebView view) {
        final WeakReference<WebView> weakReference = new WeakReference<>(view);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", 2);
            callJavascript(weakReference, callbackUris.get("feedbackLog").getQueryParameter("callback"), jsonObject, null);
        } catch (Exception e) {
            Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
        }

        LogReportManager.uploadLogFile(new OkHttpManager.UploadListener() {
            @Override
            public void onProgress(long current, long total, boolean done) {
            }

            @Override
            public void onError(int code, String msg) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", code);
                    jsonObject.put("error_msg", msg);
                    callJavascript(weakReference, callbackUris.get("feedbackLog").getQueryParameter("callback"), jsonObject, null);
                } catch (Exception e) {
                    Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                }
            }

            @Override
            public void onSuccess(String pre, String path) {
                //{"result":1,"fileUrl":"http://test.test.test.png"}
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", 1);
                    jsonObject.put("fileUrl", path);
                    callJavascript(weakReference, callbackUris.get("feedbackLog").getQueryParameter("callback"), jsonObject, null);
                } catch (Exception e) {
                    Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing without a "url" query parameter. The new screen shows its title bar, and the
     * cookie extra is set to false.
     */
    private void openNativeWebView(Activity activity, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, AllInWebViewActivity.class);
        intent.putExtra("extra_need_show_title", true);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_cookie", false);
        activity.startActivity(intent);
    }

    private void sendDefaultHeaders(final WebView webView) {
        WeakReference<WebView> weakReference = new WeakReference<>(webView);
        JSONObject jsonObject = new JSONObject();

        try {
            // Each common request header becomes one string field of the reply object.
            Map<String, String> headers = OkHttpManager.buildCommonHeaders();

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            callJavascript(weakReference, callbackUris.get("getDefaultHeaders").getQueryParameter("callback"), jsonObject, null);
        } catch (Exception e) {
            Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
        }
    }

    /**
     * On KitKat+ the page decides through goBackFlag(); on older devices, or when the page reports
     * no flag, a normal back step runs, finishing when there is no history.
     */
    public void goBack(final WebView web, final Activity activity) {
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    activity.finish();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.evaluateJavascript("javascript:goBackFlag()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }

                public void handleResult(String value) {
                    boolean hasFlag = false;
                    // evaluateJavascript returns JSON text: "null" when nothing is returned, or a
                    // string in quotes. For example "{\"flag\":true}" loses its outer quotes and
                    // backslashes to become {"flag":true}.
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        try {
                            value = value.substring(1, value.length() - 1);
                            value = value.replace("\\", "");
                            JSONObject jsonObject = new JSONObject(value);
                            hasFlag = jsonObject.optBoolean("flag");
                        } catch (Exception e) {
                            Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                        }
                    }
                    WebBackForwardList list = web.copyBackForwardList();
                    // Without the flag, or when already on the first history entry, the ordinary
                    // back-or-finish step runs.
                    if (!hasFlag || list == null || list.getSize() <= 0 || list.getCurrentIndex() == 0 ) {
                        close.run();
                    } else {
                        Uri first = Uri.parse(list.getItemAtIndex(0).getUrl());
                        Uri current = Uri.parse(list.getItemAtIndex(list.getCurrentIndex()).getUrl());
                        // Scheme, authority and path are compared, but not the query. If the
                        // current entry matches the first entry, the screen closes. Otherwise it
                        // jumps straight to the first entry: at index 3, goBackOrForward(-3).
                        if (TextUtils.equals(first.getScheme(), current.getScheme()) && TextUtils.equals(first.getAuthority(), current.getAuthority()) &&
                                TextUtils.equals(first.getPath(), current.getPath())) {
                            activity.finish();
                        } else {
                            int delta = -list.getCurrentIndex();
                            web.goBackOrForward(delta);
                        }
                    }
                }
            });
        } else {
            close.run();
        }
    }

    public void setupTopRightButton(final WebView web, final TitleBarListener titleBarListener) {
        // Below KitKat no button is set up. On KitKat+ the page's setTopRightBtn() result is
        // unwrapped as in goBack. The button is bound even when parsing fails or the page returns
        // nothing, then with empty text and name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            web.evaluateJavascript("javascript:setTopRightBtn()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }

                public void handleResult(String value) {
                    String text = "";
                    String clickName = "";
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        try {
                            value = value.substring(1, value.length() - 1);
                            value = value.replace("\\", "");
                            JSONObject jsonObject = new JSONObject(value);
                            text = jsonObject.optString("text");
                            clickName = jsonObject.optString("clickName");
                        } catch (Exception e) {
                            Flog.error("WebViewJsBridgeProxyMan", e.getMessage());
                        }
                    }
                    bindRightButton(web, titleBarListener, text, clickName);
                }
            });
        }
    }

    private void bindRightButton(WebView web, TitleBarListener titleBarListener, String text, final String clickName) {
        // Held weakly so the title bar's click listener does not keep the WebView alive.
        final WeakReference<WebView> wr = new WeakReference<>(web);
        if (titleBarListener != null) {
            titleBarListener.setRightBtnText(text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the page function named clickName with an empty object: "onTap" runs
                    // onTap({}).
                    callJavascript(wr, clickName, new JSONObject(), null);
                }
            });
        }
    }

}
