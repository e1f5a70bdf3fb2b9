/*
 * Connects the channel's open SDK (IKwaiAPI) to the AllIn framework through the ISdk and IAddicted
 * interfaces. initSDK sets up KwaiAPIFactory with developer properties and a GlobalConfigListener,
 * which answers the SDK's config, statistics, proxy and adult-result questions from AllIn classes.
 * It then creates sApi once and registers listeners that turn login, bind, pay and gaming-status
 * events into AllInServer calls. The static entry points look for a live top activity, report a
 * numeric error to AllInServer when there is none, and otherwise call sApi. Shared state lives in
 * static fields: sApi, sPayModel (written by pay, read by the pay listener) and isClose
 * (float-view suppression). initSDK has to run before the entry points that use sApi without a
 * null check.
 */
package com.kwai.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.AddictionStatus;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.client.listener.AllinAddictedStatusListener;
import com.kwai.opensdk.allin.client.listener.SdkInnerConnectListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.addiction.IAddicted;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.certification.AddictionInfo;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GamingStatusListener;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.globalconfig.HttpProxy;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;
import com.kwai.opensdk.common.globalconfig.WebViewTitleBarListener;
import com.kwai.opensdk.common.util.ILog;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayOrder;
import com.kwai.opensdk.pay.PayParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most entry points are static and share the static fields below, so every instance works against
 * the same sApi and listeners. Only mAllinAddictedStatusListener and the proxy and log objects are
 * kept per instance.
 */
public class KwaiSDK implements ISdk, IAddicted {

    private static final String TAG = "KwaiSDK";
    /**
     * Passed as the channel name to AllInServer.loginWithListener, login and onPaySuccess, and
     * returned by getChannel.
     */
    private static final String CHANNEL = "ks";

    /**
     * Null until initSDK assigns it. bind(login), switchLogin, refreshToken, showUserCenter and
     * the instance methods near the end check for null first; login, logoff, pay, loginV2 and
     * queryAntiAddiction use it directly.
     */
    private static IKwaiAPI sApi;
    /**
     * Only closeFloat sets this to true, and nothing in this class sets it back. While it is true,
     * the lifecycle resume and pause hooks and login success make no float-view calls.
     */
    private static boolean isClose = false;

    /**
     * Developer properties taken from GlobalData in initSDK. updateFloatViewInitLocation reads
     * them afterwards.
     */
    private static Properties sParams;

    private static ILoginListener sLoginListener;
    private static IBindListener sBindListener;
    private static IPayListener sPayListener;
    // the order in the channel's pay, whose extension the game gets back
    private static PayModel sPayModel;
    private static ILiveListener sLiveListener;

    /**
     * Built in initSDK and registered through sApi.addGamingStatusListener. It forwards status
     * changes to mAllinAddictedStatusListener when one is set.
     */
    private static GamingStatusListener sGameStatusListener;
    /**
     * Not registered with sApi. realNameRegister passes it to each startCertification call
     * instead.
     */
    private static CertificationCallback sCertificationCallback;

    /**
     * Set only through setCanShowUI, and only when canShowUI is false. needAntiAddiction and
     * onStatusChange read it, so both change behaviour once it is set or cleared.
     */
    private AllinAddictedStatusListener mAllinAddictedStatusListener;

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void initSDK(Application application) {
        // The application argument is not used; the factory receives GlobalData.getApplication().
        // "kwai_tourist_allow" has no default, and Boolean.valueOf(null) is false, so a missing
        // key disables it.
        sParams = GlobalData.getDeveloperConfig();
        Flog.debug("kwai", "initSDK");
        // Boolean.valueOf gives true only for the text "true", in any letter case. A property
        // value of "1" or "yes" therefore gives false.
        KwaiAPIFactory.init(GlobalData.getApplication(), sParams.getProperty("kwai_app_id"),
                Boolean.valueOf(sParams.getProperty("kwai_tourist_allow")),
                Boolean.valueOf(sParams.getProperty("kwai_debug", "false")),
                Boolean.valueOf(sParams.getProperty("kwai_account_switch", "false")),
                mLog, new GlobalConfigListener() {
                    @Override
                    public boolean isCertForce() {
                        return ConfigManager.isCertForce();
                    }

                    @Override
                    public boolean isCertRequired() {
                        return ConfigManager.isCertRequired();
                    }

                    @Override
                    public boolean needFollowing() {
                        // The SDK's needFollowing question is answered from
                        // ConfigManager.isTestMode().
                        return ConfigManager.isTestMode();
                    }

                    @Override
                    public boolean needAntiAddiction() {
                        Flog.debug("AntiAddiction", ConfigManager.isAntiAddictionEnabled() + " ui:" + ConfigManager.isAntiAddictionCustomUi() + " listener:" + mAllinAddictedStatusListener);
                        // && binds tighter than ||, so this is isAntiAddictionEnabled() ||
                        // (isAntiAddictionCustomUi() && listener set). When isAntiAddictionCustomUi()
                        // alone is true, it depends on setCanShowUI having stored a listener.
                        return ConfigManager.isAntiAddictionEnabled() || ConfigManager.isAntiAddictionCustomUi() && mAllinAddictedStatusListener != null;
                    }

                    public String getAllInSDKVersion() {
                        return DataUtil.getSdkVersion();
                    }

                    @Override
                    public boolean isTestEnv() {
                        return Constant.openTestEnv;
                    }

                    @Override
                    public String getDeviceId() {
                        return DataUtil.getDeviceId();
                    }

                    @Override
                    public void onStatistics(String eventCode, Map<String, String> args) {
                        SDKReport.reportEvent(eventCode, args);
                    }

                    @Override
                    public void onGetAdultResult(int result) {
                        // The SDK's adult result is turned into an onRealNameError call. 0 becomes
                        // code 5001 with status "0", 1 becomes code 0 with status "2", and 2
                        // becomes code 0 with status "1". Any other value is ignored.
                        switch (result) {
                            case 0:
                                AllInServer.getInstance().onRealNameError(5001, "{\"status\":\"0\"}");
                                break;
                            case 1:
                                AllInServer.getInstance().onRealNameError(0, "{\"status\":\"2\"}");
                                break;
                            case 2:
                                AllInServer.getInstance().onRealNameError(0, "{\"status\":\"1\"}");
                                break;
                            default: break;
                        }
                    }

                    @Override
                    public JSBridgeProxy getJsBridgeProxy() {
                        return mJSBridgeProxy;
                    }

                    @Override
                    public HttpProxy getHttpProxy() {
                        return mHttpProxy;
                    }
                });
        // sApi is fetched only once; a second initSDK reuses it. It has to be assigned before
        // updateFloatViewInitLocation and the listener registrations below, which call it.
        if (sApi == null) {
            sApi = KwaiAPIFactory.createApi();
        }
        updateFloatViewInitLocation();

        Flog.debug("kwai-version", sApi.getOpenId());

        // On success the float view is shown and the token fields go to
        // AllInServer.loginWithListener. After the server accepts the login, a login that did not
        // come from a refresh token also starts real-name certification.
        sLoginListener = new ILoginListener() {
            @Override
            public void onSuccess(GameToken token) {
                Flog.verbose(TAG, " loginResult gameId "
                        + token.getGameId() + " tourist " + token.isTourist() + " isRefresh:" + token.isLoginByRefreshToken());

                Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
                // The float view is shown only if the top activity is alive and closeFloat has not
                // run.
                if (NoneUtil.isActivityAlive(activity) && !isClose) {
                    showFloatView(activity);
                }

                final boolean isRefresh = token.isLoginByRefreshToken();

                // The JSON is built by string concatenation. loginByRefreshToken is written as a
                // quoted string such as "true", and result as the number 1. The third argument is
                // false here, while onSwitchAccount passes true.
                AllInServer.getInstance().loginWithListener(CHANNEL,
                        "{\"loginByRefreshToken\":\"" + token.isLoginByRefreshToken() + "\",\"game_id\":\""
                                + token.getGameId() + "\",\"game_token\":\""
                                + token.getGameToken() + "\",\"token_sign\":\""
                                + token.getTokenSign() + "\",\"result\":1}", false, new SdkInnerConnectListener() {

                    @Override
                    public void onLoginSuccess(String sdkUid, String token, String ext, long expired) {
                        // isRefresh is captured before the server call. A refresh-token login
                        // returns here, and a fresh login calls realNameRegister(true), so
                        // certification starts with fromLogin set.
                        if (isRefresh) {
                            return;
                        }
                        realNameRegister(true);
                    }

                    @Override
                    public boolean canCallSuccessToCp() {
                        // True lets the success go on. Otherwise sApi.clearLoginCache() runs first
                        // and false is returned.
                        if (sApi.isKwaiInstalled(GlobalData.getCurrentActivity())) {
                            return true;
                        }
                        sApi.clearLoginCache();
                        //登陆失败
                        return false;
                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {
                Flog.verbose(TAG, " onFail " + code + " " + msg);
                // The SDK's int code goes through ErrorCodeUtils.toAllInErrorCode, and the message
                // is built from both the code and the text, before reaching AllInServer.
                AllInServer.getInstance().onLoginError(ErrorCodeUtils.toAllInErrorCode(code),
                        ErrorCodeUtils.toAllInMsg(code, msg));
            }

            @Override
            public void onSwitchAccount(GameToken token) {
                Flog.verbose(TAG, " onSwitchAccount ");
                // A switch goes through AllInServer.login with true as the third argument, not
                // loginWithListener. The JSON has no loginByRefreshToken field, and no real-name
                // step follows from here. An allin_sdk_switchaccount event with result "1" is then
                // reported.
                AllInServer.getInstance().login(CHANNEL, "{\"game_id\":\""
                        + token.getGameId() + "\",\"game_token\":\""
                        + token.getGameToken() + "\",\"token_sign\":\""
                        + token.getTokenSign() + "\",\"result\":1}", true);
                Map<String, String> data = new HashMap<>();
                data.put("result", "1");
                SDKReport.reportEvent("allin_sdk_switchaccount", data);
            }
        };

        sBindListener = new IBindListener() {
            @Override
            public void onSuccess() {
                Flog.verbose(TAG, " onBindAccount ");
                // Bind success has no token_sign of its own, so an empty string is sent. The id
                // comes from AllInSDKClient and the token from UserPlugin.
                AllInServer.getInstance().login(CHANNEL, "{\"game_id\":\""
                        + AllInSDKClient.getGameId() + "\",\"game_token\":\""
                        + UserPlugin.getInstance().getAccountToken() + "\",\"token_sign\":\"" + "" + "\",\"result\":1}", false);

                Map<String, String> data = new HashMap<>();
                data.put("result", "1");
                SDKReport.reportEvent("allin_sdk_bind", data);
            }

            @Override
            public void onFail(int code, String msg) {
                // The bind failure's raw code and message go into the allin_sdk_bind event before
                // onLoginError is raised.
                Map<String, String> data = new HashMap<>();
                data.put("result", String.valueOf(code));
                data.put("error_msg", msg);
                SDKReport.reportEvent("allin_sdk_bind", data);
                // Every bind failure goes out as 2012. The original code is kept only in the
                // report data.
                AllInServer.getInstance().onLoginError(2012,
                        ErrorCodeUtils.toAllInMsg(code, msg));
            }
        };

        sPayListener = new IPayListener() {
            @Override
            public void onCallPayClientSuccess(String provider, String merchantId) {
                Flog.debug(TAG, " onCallPayClientSuccess " + provider + merchantId);
                PayResultModel result = new PayResultModel();
                result.setProductId(sPayModel.getProductId());
                AllInServer.getInstance().onPaySuccess(CHANNEL, sPayModel.getExtension(), result);
            }

            @Override
            public void onPayFailure(String code, String msg, String orderId) {
                Flog.debug(TAG, " onPayFailure " + code + msg + orderId);
                // Pay failure codes arrive as strings and go through
                // ErrorCodeUtils.toAllInPayErrorCode. The orderId is only logged.
                AllInServer.getInstance().onPayError(ErrorCodeUtils.toAllInPayErrorCode(code),
                        ErrorCodeUtils.toAllInMsg(code, msg));
            }
        };

        sLiveListener = new ILiveListener() {
            @Override
            public void onSuccess(LiveInfo liveInfo) {
                Flog.debug(TAG, "liveInfo:" + liveInfo.getToken());
            }

            @Override
            public void onFail(int code, String msg) {
                Flog.debug(TAG, "授权失败：" + code + " msg:" + msg);
            }
        };

        sGameStatusListener = new GamingStatusListener() {
            @Override
            public boolean userIsPlayGaming() {
                // Returns true only when an init listener is registered and its shouldRetry()
                // answers true. With no listener the answer is false.
                return GlobalData.getInitListener() != null && GlobalData.getInitListener().shouldRetry();
            }

            @Override
            public void logout() {
                // A logout from the SDK's gaming-status side reaches the game as
                // AllInServer.notifyUserChanged().
                AllInServer.getInstance().notifyUserChanged();
            }

            @Override
            public void onStatusChange(String status, AddictionInfo addictionInfo) {
                if (mAllinAddictedStatusListener != null) {
                    com.kwai.opensdk.allin.client.model.AddictionInfo info =
                            new com.kwai.opensdk.allin.client.model.AddictionInfo();
                    // The status and addictionInfo arguments are not used. The values are read
                    // again from sApi.getAddictionInfo().
                    AddictionInfo kwaiInfo = KwaiSDK.sApi.getAddictionInfo();
                    info.restRemainTime = kwaiInfo.getRestRemainTime();
                    info.singlePlayTime = kwaiInfo.getSinglePlayTime();
                    info.todayPlayTime = kwaiInfo.getTodayPlayTime();
                    info.adult = kwaiInfo.isAdult();
                    info.offlineThreshold = com.kwai.opensdk.certification.antiaddiction.Constant.getOfflineThreshold();
                    // The empty status is replaced with "NORMAL" on kwaiInfo itself before the
                    // lookup. AddictionStatus.valueOf needs the exact constant name, and any other
                    // string throws IllegalArgumentException.
                    if (TextUtils.isEmpty(kwaiInfo.status)) {
                        kwaiInfo.status = "NORMAL";
                    }
                    info.status = AddictionStatus.valueOf(kwaiInfo.status);
                    mAllinAddictedStatusListener.onAddictionStatusChanged(info.status, info);
                }
            }

            @Override
            public boolean needAntiAddiction() {
                // This listener always answers true. The GlobalConfigListener's needAntiAddiction,
                // by contrast, checks ConfigManager and the custom-UI listener.
                return true;
            }
        };

        sCertificationCallback = new CertificationCallback() {
            @Override
            public void onCertificationSuccess() {
                Flog.verbose(TAG, " realNameRegister onCertificationSuccess");
                // Success is always reported as code 0 with "success". On failure the SDK code is
                // passed through unchanged and only the message is mapped.
                AllInServer.getInstance().onRealNameResult(0, "success");
            }

            @Override
            public void onCertificationFailure(int code, String msg) {
                Flog.verbose(TAG, " realNameRegister  error,i : " + code + " errorMsg:" + msg + " " + this);
                AllInServer.getInstance().onRealNameResult(code, ErrorCodeUtils.toAllInMsg(code, msg));
            }
        };
        // Login, bind, pay and gaming-status listeners are added here. Running initSDK again
        // builds new listener objects and adds them to the same sApi.
        sApi.addLoginListener(sLoginListener);
        sApi.addBindListener(sBindListener);
        sApi.addPayListener(sPayListener);
        sApi.addGamingStatusListener(sGameStatusListener);

        // The float view is shown on every activity resume and hidden on every pause, unless
        // closeFloat has set isClose.
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onResume(Activity activity) {
                if (!isClose) {
                    showFloatView(activity);
                }
            }

            @Override
            public void onPause(Activity activity) {
                if (!isClose) {
                    hideFloatView(activity);
                }
            }
        });

        //客服新回复状态变化时转给快手SDK
        AllInFeedBackClient.addListener(new AllInFeedBackListener() {
            @Override
            public void onNewReplyChange(final boolean hasNewReply) {
                // hasNewReply is final so the Runnable can capture it. The call into sApi is
                // handed to ThreadUtil.runOnMain rather than made inline.
                ThreadUtil.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        sApi.setDebugMode(hasNewReply);
                    }
                });
            }
        });
    }

    /**
     * All JS-bridge work from mJSBridgeProxy goes through this one manager.
     */
    private WebViewJsBridgeProxyManager manager = new WebViewJsBridgeProxyManager();

    /**
     * Given to the SDK through getJsBridgeProxy. It keeps the latest WebViewTitleBarListener from
     * jsParser or onPageLoaded and passes the manager's title-bar requests on to it.
     */
    private JSBridgeProxy mJSBridgeProxy = new JSBridgeProxy() {

        // Null until the first jsParser or onPageLoaded call. Until then both relay methods below
        // do nothing.
        private WebViewTitleBarListener mOpensdkListener;
        private WebViewJsBridgeProxyManager.TitleBarListener mTitleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {
            @Override
            public void setRightBtnText(String text, View.OnClickListener clickListener) {
                if (mOpensdkListener != null) {
                    mOpensdkListener.setRightButton(text, clickListener);
                }
            }

            @Override
            public void setRightRedDotVisible(boolean visible) {
                if (mOpensdkListener != null) {
                    mOpensdkListener.setRedDotVisible(visible);
                }
            }
        };

        @Override
        public boolean jsParser(WebView webView, WebViewTitleBarListener listener, Activity activity, String url, String data) {
            // The listener is stored before dispatch, so any title-bar call the manager makes
            // during dispatch reaches the current page's listener. The method returns the
            // manager's boolean unchanged.
            mOpensdkListener = listener;
            return manager.dispatchJsBridgeUrl(webView, mTitleBarListener, activity, url, data);
        }

        @Override
        public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
            manager.handleUploadResult(webView, activity, requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            manager.handlePermissionResult(webView, activity, requestCode, permissions, grantResults);
        }

        @Override
        public void onDestory(String url) {
            // onDestory passes its url to manager.notifyPageLoaded.
            manager.notifyPageLoaded(url);
        }

        @Override
        public void syncCookie(String domain) {
            // The cookie sync always passes true as the second argument.
            manager.syncCookies(domain, true);
        }

        @Override
        public void onBackPressed(WebView view, Activity activity) {
            manager.goBack(view, activity);
        }

        @Override
        public void onPageLoaded(WebView webView, WebViewTitleBarListener listener) {
            mOpensdkListener = listener;
            // Same store-then-call order as jsParser, so setupTopRightButton relays to this page's
            // listener.
            manager.setupTopRightButton(webView, mTitleBarListener);
        }
    };

    /**
     * Each method hands the request to OkHttpManager.HttpProxyImpl and returns its string result.
     * postFrom maps to postForm, postData to postJson, and postFormJSON to postJsonMap.
     */
    private HttpProxy mHttpProxy = new HttpProxy() {
        @Override
        public String get(String url, Map<String, String> querys, Map<String, String> headers) {
            return OkHttpManager.HttpProxyImpl.get(url, querys, headers);
        }

        @Override
        public String postFrom(String url, Map<String, String> formParams, Map<String, String> headers) {
            return OkHttpManager.HttpProxyImpl.postForm(url, formParams, headers);
        }

        public String postData(String url, Map<String, String> querys, String data, Map<String, String> headers) {
            return OkHttpManager.HttpProxyImpl.postJson(url, querys, data, headers);
        }

        @Override
        public String postFormJSON(String url, Map<String, String> formParams, Map<String, String> headers) {
            return OkHttpManager.HttpProxyImpl.postJsonMap(url, formParams, headers);
        }
    };

    /**
     * Instance fields are set at construction, before initSDK can run. So mLog, mJSBridgeProxy and
     * mHttpProxy are already non-null when initSDK hands them to KwaiAPIFactory.init.
     */
    private ILog mLog = new ILog() {
        // Each SDK log level maps to one Flog level: v to verbose, d to debug, i to info, w to
        // warn and e to error.
        @Override
        public void v(String tag, String msg) {
            Flog.verbose(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {
            Flog.debug(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Flog.info(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Flog.warn(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Flog.error(tag, msg);
        }
    };

    /**
     * Uses the lifecycle manager's activity first and falls back to
     * GlobalData.getCurrentActivity(). If neither passes NoneUtil.isActivityAlive, 1005 is reported
     * and nothing is shown.
     */
    public static void login() {
        // Example: if the lifecycle manager's top activity is finishing,
        // GlobalData.getCurrentActivity() is tried. Only when that also fails is 1005 raised.
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (!NoneUtil.isActivityAlive(lastActivity)) {
            lastActivity = GlobalData.getCurrentActivity();
        }
        if (!NoneUtil.isActivityAlive(lastActivity)) {
            Flog.verbose(TAG, " login cancel , lastActivity is null" + lastActivity);
            AllInServer.getInstance().onLoginError(1005, "activity is null");
            return;
        }

        Flog.verbose(TAG, " show loginActivity");
        // sApi is used without a null check, so initSDK must have run. This method returns nothing
        // about the login outcome.
        sApi.showAccountCenter(lastActivity);
    }


    /**
     * The work runs on AsyncTask's background executor. " logoff end" is logged, and the method
     * returns, before sApi.clearLoginCache() and AllInServer run.
     */
    public static void logoff() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Flog.debug(TAG, "login off 调用");
                sApi.clearLoginCache();
                AllInServer.getInstance().onLogout();
            }
        });
        Flog.verbose(TAG, " logoff end");
    }

    /**
     * Any exception from the sApi call, including the one raised when sApi is still null before
     * initSDK, is caught and logged under "float". Lifecycle callers therefore never see it.
     */
    public static void showFloatView(Activity activity) {
        Flog.debug(TAG, "kwai call showFloat");
        try {
            sApi.canShowFloatView(activity);
        } catch (Exception e) {
            Flog.debug("float", e.getMessage());
        }
    }

    /**
     * Same guard as showFloatView: the sApi call sits in a try block, and any exception is only
     * logged.
     */
    public static void hideFloatView(Activity activity) {
        // 隐藏快手浮标
        Flog.debug(TAG, "kwai call hideFloat");
        try {
            sApi.isLiveSupported(activity);
        } catch (Exception e) {
            Flog.debug("float", e.getMessage());
        }
    }

    /**
     * The top activity is checked twice. First only for null, before sPayModel is stored and the
     * order is parsed; then for liveness after parsing succeeds.
     */
    public static void pay(PayModel payModel) {
        Flog.debug("PAY", "快手SDK支付开始");
        if (ActivityLifeCycleManager.getInstance().getTopActivity() == null) {
            AllInServer.getInstance().onPayError(1005, "activity error");
            return;
        }
        sPayModel = payModel;
        PayParams payParams = new PayParams();
        // The same game-id and account-token pair is also used by bind success and requestLive.
        payParams.userId = AllInSDKClient.getGameId();
        payParams.accessToken = UserPlugin.getInstance().getAccountToken();
        PayOrder payOrder = new PayOrder();
        JSONObject orderInfo;

        try {
            // The server info must be a JSON object holding all six keys. A missing key or bad JSON
            // is reported as 3013 with the raw order text.
            orderInfo = new JSONObject(payModel.getServerInfo());
            payOrder.bizContent = orderInfo.getString("biz_content");
            payOrder.merchantId = orderInfo.getString("merchant_id");
            // A timestamp that is not a number is reported as 3013 too.
            payOrder.timestamp = Long.valueOf(orderInfo.getString("timestamp"));
            payOrder.sign = orderInfo.getString("sign");
            payOrder.version = orderInfo.getString("version");
            payOrder.format = orderInfo.getString("format");
            payParams.order = payOrder;

        } catch (JSONException | NumberFormatException je) {
            Flog.logException(je);
            AllInServer.getInstance().onPayError(3013, "orderInfo:" + payModel.getServerInfo());
            return;
        }

        Flog.debug("PAY", "快手SDK支付参数正常");
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            sApi.pay(ActivityLifeCycleManager.getInstance().getTopActivity(), payParams);
        } else {
            Flog.debug("PAY", "Activity 异常" + activity);
            AllInServer.getInstance().onPayError(1005, "activity error");
        }
    }

    /**
     * Asks live (anchor) permission for the signed-in account, whose game id and token the request
     * carries; title and content are not sent.
     */
    public static void requestLive(Activity activity, String title, String content, ILiveListener listener) {
        // A null listener skips registration. Each call with a non-null listener adds it to sApi
        // again.
        if (listener != null) {
            sApi.addLiveListener(listener);
        }
        sApi.shareContent(activity, AllInSDKClient.getGameId(), UserPlugin.getInstance().getAccountToken());
    }

    /**
     * VISITOR maps to VISITOR, PHONE to H5, CHANNEL to APP and STAND_ALONE to STAND_ALONE. Any
     * other value leaves type null, and null is passed to sApi.login.
     */
    public static void loginV2(UserType.Login login) {

        KwaiLoginType type = null;
        if (login == UserType.Login.VISITOR) {
            type = KwaiLoginType.VISITOR;
        } else if (login == UserType.Login.PHONE) {
            type = KwaiLoginType.H5;
        } else if (login == UserType.Login.CHANNEL) {
            type = KwaiLoginType.APP;
        } else if (login == UserType.Login.STAND_ALONE) {
            type = KwaiLoginType.STAND_ALONE;
        }

        // APP is changed to H5 whenever sApi.isRealNameVerified() returns false.
        if (type == KwaiLoginType.APP && !sApi.isRealNameVerified()) {
            type = KwaiLoginType.H5;
        }

        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        // Unlike the other entry points, this one checks for null and isFinishing directly instead
        // of NoneUtil.isActivityAlive.
        if (activity == null || activity.isFinishing()) {
            AllInServer.getInstance().onLoginError(1005, "activity is null");
            return;
        }
        sApi.login(activity, type);

    }

    /**
     * sApi must already be set by initSDK; otherwise this throws
     * NullPointerException.
     */
    public static boolean isSupportAPI() {
        return sApi.isLoginTypeSupported(KwaiLoginType.APP);
    }

    /**
     * isClose is set before hiding, so later resumes and login successes also skip the float view.
     */
    public static void closeFloat() {
        isClose = true;
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            hideFloatView(activity);
        }
    }

    /**
     * When no live activity is found, this returns without reporting any error, unlike
     * bind(login).
     */
    public static void bind() {
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            sApi.showCertificationDialog(activity);
        }
    }

    /**
     * Checks run in a fixed order: a missing sApi reports 1002, then a dead activity reports 1005.
     * The type mapping and APP-to-H5 change match loginV2, and the result goes to
     * sApi.unbindAccount.
     */
    public static void bind(UserType.Login login) {
        Flog.debug(TAG, "call bind:" + login);
        if (sApi == null) {
            AllInServer.getInstance().onLoginError(1002, " kwai api init failt");
            return;
        }
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            KwaiLoginType type = null;
            if (login == UserType.Login.VISITOR) {
                type = KwaiLoginType.VISITOR;
            } else if (login == UserType.Login.PHONE) {
                type = KwaiLoginType.H5;
            } else if (login == UserType.Login.CHANNEL) {
                type = KwaiLoginType.APP;
            } else if (login == UserType.Login.STAND_ALONE) {
                type = KwaiLoginType.STAND_ALONE;
            }

            if (type == KwaiLoginType.APP && !sApi.isRealNameVerified()) {
                type = KwaiLoginType.H5;
            }

            sApi.unbindAccount(activity, type);
        } else {
            AllInServer.getInstance().onLoginError(1005, "activity is error");
        }
    }

    /**
     * Returns quietly, with no error code, when AllInSDKClient.getGameId() is empty or no activity is
     * found. The result arrives through sCertificationCallback.
     */
    public static void realNameRegister(boolean fromLogin) {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            return;
        }
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (!NoneUtil.isActivityAlive(lastActivity)) {
            lastActivity = GlobalData.getCurrentActivity();
        }
        // This null check keeps the log below, which calls getClass() on the activity, from
        // running on null. A non-null but dead activity still returns after logging.
        if (lastActivity == null) {
            return;
        }
        if (!NoneUtil.isActivityAlive(lastActivity)) {
            Flog.verbose(TAG, " realNameRegister cancel , lastActivity is null" + lastActivity.getClass().getName());
            return;
        }
        sApi.startCertification(lastActivity, sCertificationCallback, fromLogin);
    }

    /**
     * Read from KwaiAPIFactory, which needs no init, so the version can be read before initSDK.
     */
    @Override
    public String getVersion() {
        return KwaiAPIFactory.getSdkVersion();
    }

    /**
     * Both a missing sApi and a dead activity report 2011 with the same message. With a live
     * activity the call made is sApi.showFloatView.
     */
    public static void switchLogin() {
        Flog.debug(TAG, "call sdk switch");
        if (sApi == null) {
            AllInServer.getInstance().onLoginError(2011, "activity is error");
            return;
        }
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            sApi.showFloatView(activity);
        } else {
            AllInServer.getInstance().onLoginError(2011, "activity is error");
        }
    }

    /**
     * The login check comes before the activity check. Without sApi or a non-empty game id, the
     * result is 2004 "not login". The activity passed in is used, not the top activity.
     */
    public static void showUserCenter(Activity activity) {
        Flog.debug(TAG, "call sdk switch");
        if (sApi == null || !NoneUtil.isNotEmpty(AllInSDKClient.getGameId())) {
            AllInServer.getInstance().onLoginError(2004, "not login");
            return;
        }
        if (NoneUtil.isActivityAlive(activity)) {
            sApi.openCustomerService(activity);
        } else {
            AllInServer.getInstance().onLoginError(1005, "activity is error");
        }
    }

    /**
     * A missing sApi reports 1002 and a dead top activity reports 1005. Otherwise
     * sApi.hideFloatView is called.
     */
    public static void refreshToken() {
        Flog.debug(TAG, "call refresh token");
        if (sApi == null) {
            AllInServer.getInstance().onLoginError(1002, " kwai api init failt");
            return;
        }
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            sApi.hideFloatView(activity);
        } else {
            AllInServer.getInstance().onLoginError(1005, "activity is error");
        }
    }

    /**
     * Same mapping and APP-to-H5 change as loginV2; an unlisted value passes a null type.
     */
    public static void switchLogin(UserType.Login login) {
        Flog.debug(TAG, "call switch account " + login);
        // Error order matches bind(login): 1002 for a missing sApi, then 1005 for a dead activity.
        // On success the mapped type goes to sApi.bindAccount.
        if (sApi == null) {
            AllInServer.getInstance().onLoginError(1002, " kwai api init failt");
            return;
        }
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        if (NoneUtil.isActivityAlive(activity)) {
            KwaiLoginType type = null;
            if (login == UserType.Login.VISITOR) {
                type = KwaiLoginType.VISITOR;
            } else if (login == UserType.Login.PHONE) {
                type = KwaiLoginType.H5;
            } else if (login == UserType.Login.CHANNEL) {
                type = KwaiLoginType.APP;
            } else if (login == UserType.Login.STAND_ALONE) {
                type = KwaiLoginType.STAND_ALONE;
            }

            if (type == KwaiLoginType.APP && !sApi.isRealNameVerified()) {
                type = KwaiLoginType.H5;
            }

            sApi.bindAccount(activity, type);
        } else {
            AllInServer.getInstance().onLoginError(1005, "activity is error");
        }
    }

    /**
     * Does nothing; all setup happens in initSDK.
     */
    @Override
    public void onInit() {
    }

    /**
     * The property defaults to "0" and is trimmed, so " 2 " parses as 2. The first constant whose
     * getValue() equals the value is applied. A value that is not a number, or matches no constant,
     * leaves the location unchanged.
     */
    private void updateFloatViewInitLocation() {
        // Returns before reading any property when sParams was never loaded, so no location is
        // applied.
        if (sParams == null) {
            return;
        }
        String locationValue = sParams.getProperty("kwai_float_view_location", "0");
        try {
            int value = Integer.valueOf(locationValue.trim());
            FloatViewInitLocation[] floatViewLocations = FloatViewInitLocation.values();
            if (floatViewLocations == null || floatViewLocations.length <= 0) {
                return;
            }
            for (FloatViewInitLocation location : floatViewLocations) {
                if (location.getValue() == value) {
                    sApi.setFloatViewLocation(location);
                    return;
                }
            }
        } catch (NumberFormatException e) {
            // A value such as "left" makes Integer.valueOf throw. That is logged here, and no
            // location is set.
            Flog.error(TAG, " NumberFormatException location value is " + locationValue + "  please set right value");
        }
    }

    /**
     * Always returns false and never calls the listener.
     */
    public boolean onExit(AllInExitListener listener) {
        return false;
    }

    public static void queryAntiAddiction() {
        // sApi.reportGameExit is called with no null check, so initSDK must have run.
        sApi.reportGameExit();
    }

    /**
     * Copies the same fields onStatusChange copies. When sApi is null, the new object keeps its
     * constructor defaults, so callers always get an object back, never null.
     */
    public com.kwai.opensdk.allin.client.model.AddictionInfo getAddictionInfo() {
        com.kwai.opensdk.allin.client.model.AddictionInfo info = new com.kwai.opensdk.allin.client.model.AddictionInfo();
        if (sApi != null) {
            AddictionInfo kwaiInfo = sApi.getAddictionInfo();
            info.restRemainTime = kwaiInfo.getRestRemainTime();
            info.singlePlayTime = kwaiInfo.getSinglePlayTime();
            info.todayPlayTime = kwaiInfo.getTodayPlayTime();
            info.adult = kwaiInfo.isAdult();
            info.offlineThreshold = com.kwai.opensdk.certification.antiaddiction.Constant.getOfflineThreshold();
            // Not written back: an empty status tells the first check to restore the saved one.
            info.status = AddictionStatus.valueOf(TextUtils.isEmpty(kwaiInfo.status) ? "NORMAL" : kwaiInfo.getStatus());
        }
        return info;
    }

    /**
     * Example: setCanShowUI(false, l) stores l and hides the float view; setCanShowUI(true, l)
     * clears the listener and shows it. Clearing the listener also makes the config listener's
     * custom-UI branch of needAntiAddiction false.
     */
    public void setCanShowUI(boolean canShowUI, AllinAddictedStatusListener listener) {
        mAllinAddictedStatusListener = canShowUI ? null : listener;
        if (sApi != null) {
            sApi.setFloatViewVisible(canShowUI);
        }
    }

    /**
     * Each of these hooks is guarded by a null check, so it has no effect before initSDK. This one
     * calls sApi.release.
     */
    public void onGameOffline() {
        if (sApi != null) {
            sApi.release();
        }
    }

    /**
     * The game's show-tip hook is passed to sApi.refreshLoginState.
     */
    public void onGameShowTip() {
        if (sApi != null) {
            sApi.refreshLoginState();
        }
    }

    /**
     * Both arguments are passed unchanged to sApi.setGamingRemindInterval.
     */
    public void enableDebugMode(boolean enabled, int floatViewTips) {
        if (sApi != null) {
            sApi.setGamingRemindInterval(enabled, floatViewTips);
        }
    }
}
