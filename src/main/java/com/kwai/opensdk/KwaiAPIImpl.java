/*
 * Implements the SDK's public API by turning game-side calls into launch tasks, certification
 * checks, payment starts and float-window actions, and by turning intents that come back from the
 * Kwai app into results for registered listeners and callbacks. Outgoing requests go through
 * dispatchRequest, which gates a task on authorization and API level before launching it. Incoming
 * intents go through handleIntent, which switches on the "kwai_command" extra and checks the
 * caller package first. Network work such as code exchange, binding and live info runs on
 * background threads, and listener notifications are posted to the main looper. Login state, the
 * game token and all listener lists live in KwaiAPIFactory.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.bind.BindResult;
import com.kwai.opensdk.bind.BindResultListener;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.certification.AddictionInfo;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationChecker;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.UserCertificationActivity;
import com.kwai.opensdk.certification.antiaddiction.GamingStatusListener;
import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.LaunchTask;
import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.WelcomeToast;
import com.kwai.opensdk.live.GameLiveRequest;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.GameLoginRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginMessage;
import com.kwai.opensdk.login.LogoutRequest;
import com.kwai.opensdk.login.request.model.LoginIntentParams;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayStarter;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

import org.json.JSONObject;

final class KwaiAPIImpl implements IKwaiAPI {
    /**
     * Context supplied at construction; its package name is what isCallerValid compares against,
     * and it is handed to the LoginService calls in the background runnables.
     */
    private Context context;

    KwaiAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public void showAccountCenter(final Activity activity) {
        // Sends a GameLoginRequest with no login type or switch flag set, so it goes down the same
        // path as a default login.
        dispatchRequest(activity, new GameLoginRequest());
    }

    @Override
    public void startCertification(final Activity activity, CertificationCallback callback, boolean fromLogin) {
        // Checks run in a fixed order and the first one that fails decides the code: -100 when not
        // logged in, -103 for tourist or standalone accounts, then -104 for an automatic check
        // after login when certification is not forced.
        if (!KwaiAPIFactory.isLoggedIn()) {
            if (callback != null) {
                callback.onCertificationFailure(-100,
                        ResourceUtil.getStringByName(activity, "kwai_opensdk_certification_faild_not_login"));
            }
            return;
        } else if (KwaiAPIFactory.isTouristOrStandalone()) {
            if (callback != null) {
                callback.onCertificationFailure(-103,
                        ResourceUtil.getStringByName(activity, "kwai_opensdk_certification_faild_not_spport_tourist"));
            }
            return;
        } else if (fromLogin && !GlobalConfig.isCertForce()) {
            if (callback != null) {
                callback.onCertificationFailure(-104,
                        ResourceUtil.getStringByName(activity, "kwai_opensdk_certification_faild_not_need_auto_check"));
            }
            return;
        }

        // Reads the game token twice for its id and its token string and passes both, with the app
        // id, to the checker.
        CertificationChecker.certifyAndStart(activity, callback, KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
    }

    @Override
    public void login(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest request = new GameLoginRequest();
        request.setLoginType(loginType);
        dispatchRequest(activity, request);

    }

    @Override
    public void pay(Activity activity, PayParams payParams) {
        PayStarter payStarter = new PayStarter(payParams);
        // The first argument tells PayStarter whether a game token is currently held.
        payStarter.startPay(KwaiAPIFactory.getGameToken() != null, activity);
    }

    @Override
    public void shareContent(Activity activity, String gameId, String gameToken) {
        GameLiveRequest request = new GameLiveRequest(gameId, gameToken);
        dispatchRequest(activity, request);

    }

    @Override
    public void setFloatViewLocation(FloatViewInitLocation initLocation) {
        FloatWindow.setInitLocation(initLocation);
    }

    @Override
    public void addBindListener(IBindListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addBindListener(listener);
        }
    }

    @Override
    public void addLiveListener(ILiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addLiveListener(listener);
        }
    }

    @Override
    public void addLoginListener(ILoginListener listener) {
        if (listener != null) {

            KwaiAPIFactory.addLoginListener(listener);
        }

    }

    @Override
    public void addGamingStatusListener(GamingStatusListener listener) {
        CertificationManager.setGamingStatusListener(listener);
    }

    /**
     * Delivers a result to every registered listener of the matching kind, each through its own
     * Runnable posted to the main looper, so callbacks always run on the UI thread even when this
     * is called from a background thread. Other response types are ignored.
     */
    public void dispatchResult(final BaseResponse response) {
        if (response instanceof LoginMessage) {
            if (KwaiAPIFactory.getLoginListeners() != null) {
                final LoginMessage loginMessage = ((LoginMessage) response);

                for (final ILoginListener listener : KwaiAPIFactory.getLoginListeners()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Switch-account messages call onSwitchAccount instead of onSuccess;
                            // in both cases success means error code 1 and a non-null token, and
                            // anything else goes to onFail with the message's code and text.
                            if (loginMessage.isSwitchAccount()) {
                                if (loginMessage.getErrorCode() == 1 && loginMessage.getToken() != null) {
                                    listener.onSwitchAccount(loginMessage.getToken());
                                } else {
                                    listener.onFail(loginMessage.getErrorCode(), loginMessage.getErrorMsg());
                                }
                            } else {
                                if (loginMessage.getErrorCode() == 1 && loginMessage.getToken() != null) {
                                    listener.onSuccess(loginMessage.getToken());
                                } else {
                                    listener.onFail(loginMessage.getErrorCode(), loginMessage.getErrorMsg());
                                }
                            }
                        }
                    });
                }
            }
        } else if (response instanceof BindResult) {
            if (KwaiAPIFactory.getBindListeners() != null) {
                final BindResult bindResult = ((BindResult) response);
                for (final IBindListener listener : KwaiAPIFactory.getBindListeners()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Bind success is decided by error code 1 alone; there is no token to
                            // check.
                            if (bindResult.getErrorCode() == 1) {
                                listener.onSuccess();
                            } else {
                                listener.onFail(bindResult.getErrorCode(), bindResult.getErrorMsg());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void addPayListener(IPayListener listener) {
        if (listener != null) {
            KwaiAPIFactory.addPayListener(listener);
        }
    }

    @Override
    public void setFloatViewVisible(boolean visible) {
        // Only toggles anti-addiction in CertificationManager; FloatWindow is not touched here.
        CertificationManager.setAntiAddictionEnabled(visible);
    }

    @Override
    public void setGamingRemindInterval(boolean isPlaying, int millis) {
        CertificationManager.setPlayStatus(isPlaying, millis);
    }

    @Override
    public boolean isFloatViewShowing() {
        // The answer comes straight from KwaiAPIFactory.isKwaiInstalled; no float-window state is
        // read.
        return KwaiAPIFactory.isKwaiInstalled();
    }


    /**
     * Returns false on a null task, or when an available task fails a gate, cancelling the task in
     * that case; otherwise it returns whatever tryLaunch reports.
     */
    public boolean dispatchRequest(final Activity activity, LaunchTask launchTask) {
        if (launchTask == null) {
            LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Please give me your request");
            return false;
        }
        // The authorization and API-level gates apply only to tasks that report themselves
        // available; unavailable tasks skip them and still reach tryLaunch.
        if (launchTask.isAvailable()) {
            if (!KwaiAPIFactory.isKwaiAuthorized()) {
                LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app");
                launchTask.cancel();
                return false;
            }
            // Passes only when the Kwai API level from KwaiAPIFactory is above 1.
            if (!isRealNameVerified()) {
                LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app that support kwai api");
                launchTask.cancel();
                return false;
            }
        }

        // Stamps the task with the calling activity's package name before launching.
        launchTask.setName(activity.getPackageName());

        return launchTask.tryLaunch(activity);
    }

    @Override
    public boolean handleIntent(final Intent intent, final Activity activity) {

        if ("kwai.login".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }

            final LoginIntentParams params = new LoginIntentParams(intent.getExtras());
            LogUtil.log("testLogin", "" + params.isSuccess());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LoginMessage loginMessage;
                    if (params.isSuccess()) {
                        //params 通信是否成功
                        KwaiAPIFactory.saveLoginResult(params);
                        // Exchanges the returned code for a login message over the network; the
                        // two false flags are passed through unchanged to LoginService.
                        loginMessage = LoginService.login(context, KwaiAPIFactory.getAppId(), params.getCode(), false, false);
                        if (loginMessage != null && loginMessage.isSuccess()) {
                            // If a token for a different game id is already held, that session is
                            // logged out before the new token replaces it. For example, a held
                            // game id "A" and a new id "B" trigger a LogoutRequest, while a second
                            // "A" does not.
                            if (KwaiAPIFactory.getGameToken() != null && !KwaiAPIFactory.getGameToken().getGameId().equals(loginMessage.getToken().getGameId())) {
                                new LogoutRequest().tryLaunch(null);
                            }
                            KwaiAPIFactory.setGameToken(loginMessage.getToken());
                        }
                    } else {
                        loginMessage = new LoginMessage();
                        loginMessage.setErrorCode(params.getErrorCode());
                        loginMessage.setErrorMsg(params.getErrorMsg());
                    }
                    // The login callback always gets a message, either the service result (which
                    // may be null) or one built from the failure code and text.
                    if (KwaiAPIFactory.getLoginCallback() != null) {
                        KwaiAPIFactory.getLoginCallback().onLogin(loginMessage);
                    } else {
                        LogUtil.e("Login", "getLoginHandler == null ");
                    }
                }
            };
            // Runs on AsyncTask's shared executor, so the activity below finishes before the login
            // result is known.
            AsyncTask.execute(r);
        } else if ("kwai.localtoken.login".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }

            final LoginMessage message = new LoginMessage(intent.getExtras());
            // The message already carries its token in the extras, so listeners are notified right
            // away with no network call.
            dispatchResult(message);
            if (message.isSuccess()) {
                KwaiAPIFactory.onLoginSuccess();
                LogUtil.d("Login success", " so report ");
            }

            // The welcome toast is only fetched for non-standalone tokens.
            if (KwaiAPIFactory.getGameToken() != null && !KwaiAPIFactory.getGameToken().isStandalone()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The token is read again on the background thread because it can be
                        // cleared between scheduling and running.
                        if (KwaiAPIFactory.getGameToken() != null) {
                            final String appId = KwaiAPIFactory.getAppId();
                            final String gameId = KwaiAPIFactory.getGameToken().getGameId();
                            final String gameToken = KwaiAPIFactory.getGameToken().getGameToken();

                            final String welcome = LoginService.getWelcomeMessage(KwaiAPIFactory.getContext(), appId, gameId, gameToken);

                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast is shown on the main looper using the activity
                                    // captured here, which is finished by the time this runs.
                                    WelcomeToast.showWelcome(welcome, activity);
                                }
                            });
                        } else {
                            LogUtil.e("Login", "localtoken:gameToken== null");
                        }
                    }
                });
            }

            // Returns here, so the shared finish at the end of the method is not reached for this
            // command.
            activity.finish();
            return true;

        } else if ("kwai.localtoken.refresh".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }

            LoginMessage message = new LoginMessage(intent.getExtras());
            GameToken token = message.getToken();
            // Marks the token as produced by a refresh before listeners see it.
            if (token != null)
                token.setLoginByRefreshToken(true);
            dispatchResult(message);
            if (message.isSuccess()) {
                KwaiAPIFactory.onLoginSuccess();
                LogUtil.d("Login success", " so report ");
            }
            activity.finish();
            return true;
        } else if ("kwai.internal.game.bind".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }

            final LoginIntentParams params = new LoginIntentParams(intent.getExtras());
            // The login result is saved right away on the calling thread, while the bind request
            // itself runs later in the runnable.
            if (params.isSuccess()) {
                KwaiAPIFactory.saveLoginResult(params);
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    BindResult bindResult;
                    if (params.isSuccess()) {
                        if (KwaiAPIFactory.getGameToken() != null) {
                            bindResult = LoginService.bind(context, KwaiAPIFactory.getAppId(), params.getCode(),
                                    KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
                        } else {
                            bindResult = new BindResult();
                            // A successful bind callback with no game token held is reported as
                            // -1003 with no message.
                            bindResult.setErrorCode(-1003);
                        }
                    } else {
                        bindResult = new BindResult();
                        bindResult.setErrorCode(params.getErrorCode());
                        bindResult.setErrorMsg(params.getErrorMsg());
                    }

                    // With no auth callback registered the bind result is dropped silently.
                    BindResultListener listener = KwaiAPIFactory.getAuthCallback();
                    if (listener != null)
                        listener.onBindResult(bindResult);
                }
            };
            AsyncTask.execute(r);
        } else if ("kwai.bind.success".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }

            final BindResult bindResult = new BindResult();
            // The result is rebuilt from the extras and goes to the bind listeners, which post to
            // the main thread.
            bindResult.fromBundle(intent.getExtras());
            dispatchResult(bindResult);
        } else if ("kwai.live".equals(intent.getStringExtra("kwai_command"))
                || "kwai.watchlive".equals(intent.getStringExtra("kwai_command"))) {
            if (!isCallerValid(activity)) {
                return false;
            }
            final LoginIntentParams params = new LoginIntentParams(intent.getExtras());
            // The same runnable serves both commands; only this flag tells LiveInfo whether it is
            // a live request or a watch request.
            final boolean isLive = "kwai.live".equals(intent.getStringExtra("kwai_command"));

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LiveInfo liveInfo = new LiveInfo();
                    if (params.isSuccess()) {
                        try {
                            // Game id and token come from the JSON extra data; a parse or network
                            // exception is logged and the empty LiveInfo built above is delivered
                            // instead.
                            JSONObject jsonObject = new JSONObject(params.getExtraData());
                            String gameId = jsonObject.optString("extra_game_id");
                            String gameToken = jsonObject.optString("extra_game_token");
                            liveInfo = LoginService.getLiveInfo(context, KwaiAPIFactory.getAppId(), gameId, gameToken, params.getCode(), isLive);
                        } catch (Exception e) {
                            LogUtil.e("com.kwai.opensdk.KwaiAPIV2", e.getMessage());
                        }
                    } else {
                        liveInfo.setCode(params.getErrorCode());
                        liveInfo.setMessage(params.getErrorMsg());
                    }

                    // The live callback is optional; without it the result is only logged.
                    if (KwaiAPIFactory.getLiveCallback() != null) {
                        KwaiAPIFactory.getLiveCallback().onLiveInfo(liveInfo);
                    } else {
                        LogUtil.e("Login", "getLoginHandler == null ");
                    }
                }
            };
            AsyncTask.execute(r);
        } else {
            // Unknown or missing commands still finish the activity so it does not stay open.
            activity.finish();
            return false;
        }

        activity.finish();
        return true;
    }

    @Override
    //判断当前是否支持该登录类型
    public boolean isLoginTypeSupported(KwaiLoginType loginType) {
        // Non-APP types are always supported; APP needs the Kwai app to be installed and an API
        // level above 1, both read through a fresh API instance from the factory.
        IKwaiAPI iKwaiAPI = KwaiAPIFactory.createApi();
        if ((loginType == KwaiLoginType.APP && iKwaiAPI.isFloatViewShowing() && iKwaiAPI.isRealNameVerified())
                || (loginType != KwaiLoginType.APP)) {
            return true;
        }
        return false;
    }

    @Override
    public void showFloatView(Activity activity) {
        GameLoginRequest request = new GameLoginRequest();
        // Dispatches a login request with the switch-account flag and no login type.
        request.setSwitchAccount(true);
        dispatchRequest(activity, request);
    }

    @Override
    public void bindAccount(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest request = new GameLoginRequest();
        // Same as the switch-account request above, but with the given login type.
        request.setSwitchAccount(true);
        request.setLoginType(loginType);
        dispatchRequest(activity, request);
    }

    @Override
    public void setDebugMode(boolean isDebugModel) {
        FloatWindow.setIconActiveAll(isDebugModel);
    }

    @Override
    public boolean isRealNameVerified() {
        return getApiVersion() > 1;
    }

    @Override
    public String getOpenId() {
        // Returns the SDK version string from KwaiAPIFactory.
        return KwaiAPIFactory.getSdkVersion();
    }

    @Override
    public void hideFloatView(Activity activity) {
        GameLoginRequest request = new GameLoginRequest();
        // Dispatches a login request of type REFRESH.
        request.setLoginType(KwaiLoginType.REFRESH);
        dispatchRequest(activity, request);
    }

    @Override
    public void unbindAccount(Activity activity, KwaiLoginType loginType) {
        // Opens BindActivity with the given login type; the showCertificationDialog path opens the
        // same activity with null.
        BindActivity.start(activity, loginType);
    }

    @Override
    public AddictionInfo getAddictionInfo() {
        return CertificationManager.getAddictionInfo();
    }

    @Override
    public boolean canShowFloatView(Activity activity) {
        // Checks run in order: a held token, logged-in state, not a payment, web-view or
        // certification screen, and the float window's trash flag not hit. The window is shown
        // only for a live activity, yet true is returned even for a null or finishing one.
        if (KwaiAPIFactory.getGameToken() == null) {
            return false;
        }
        if (!KwaiAPIFactory.isLoggedIn()) {
            return false;
        }
        if ((activity instanceof GatewayPayActivity) || (activity instanceof GatewayH5PayActivity)) {
            return false;
        }
        if (activity instanceof KwaiWebViewActivity) {
            return false;
        }
        if (activity instanceof UserCertificationActivity) {
            return false;
        }
        if (FloatWindow.state != null && FloatWindow.state.isTrashHit()) {
            return false;
        }
        if (activity != null && !activity.isFinishing()) {
            FloatWindow.forActivity(activity).show();
        }
        return true;
    }

    @Override
    public void release() {
        // Only resets the forced-certification status; listeners and the token are kept.
        CertificationManager.resetForceStatus();
    }

    @Override
    public boolean isLiveSupported(Activity activity) {
        // With a token held, this dismisses the float window for a live activity and returns true;
        // a null or finishing activity still returns true.
        if (KwaiAPIFactory.getGameToken() == null) {
            return false;
        }
        if (activity != null && !activity.isFinishing()) {
            FloatWindow.dismissFor(activity);
        }
        return true;
    }

    @Override
    public void refreshLoginState() {
        // Forwards to CertificationManager.onGameStop.
        CertificationManager.onGameStop();
    }

    @Override
    public void showCertificationDialog(Activity activity) {
        BindActivity.start(activity, null);
    }

    @Override
    public void clearLoginCache() {
        // The server-side logout is sent only while a token exists; local logout state is always
        // cleared, and all float windows are dismissed on the main looper.
        if (KwaiAPIFactory.getGameToken() != null) {
            new LogoutRequest().tryLaunch(null);
        }
        KwaiAPIFactory.onLogout();
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                FloatWindow.dismissAll();
            }
        });
    }

    @Override
    public boolean isKwaiInstalled(Activity activity) {
        // Answers from CertificationManager.canPlay for the activity, not from any install check.
        return CertificationManager.canPlay(activity);
    }

    @Override
    public void reportGameExit() {
        // Checked here to skip scheduling, and again on the background thread because the token
        // may be cleared in between.
        if (KwaiAPIFactory.getGameToken() == null) {
            return;
        }
        ThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (KwaiAPIFactory.getGameToken() == null) {
                    return;
                }
                CertificationChecker.queryCertification(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                        KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
            }
        });
    }

    @Override
    public void openCustomerService(Activity activity) {
        if (KwaiAPIFactory.getGameToken() == null) {
            return;
        }

        // Opens the in-SDK web view with a title and a redirect URL wrapping the user-center
        // address for the current report mode.
        Intent intent = new Intent(activity, KwaiWebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_need_show_title", true);
        bundle.putString("extra_title",
                ResourceUtil.getStringByName(activity, "kwai_opensdk_user_center"));
        bundle.putString("extra_url", UrlBuilder.getRedirectUrl(KwaiAPIFactory.getAppId(),
                KwaiAPIFactory.getGameToken().getGameId(),
                KwaiAPIFactory.getGameToken().getGameToken(),
                UrlBuilder.getUserCenterUrl(
                        KwaiAPIFactory.getReportMode())));
        // Request code 1003 is passed to KwaiWebViewActivity as an extra.
        bundle.putInt("extra_request_code", 1003);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * A call from this app's own package always passes. A call from any other package passes only
     * when it is the one fixed Kwai package and KwaiAPIFactory reports authorization. On failure
     * the activity is finished and false is returned, so callers just return.
     */
    private boolean isCallerValid(Activity activity) {
        //校验调用方包名
        if (!(context.getPackageName().equals(activity.getCallingPackage()))) {
            if (!"com.smile.gifmaker".equals(activity.getCallingPackage())) {
                LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Package name is " + activity.getCallingPackage());
                activity.finish();
                return false;
            }
            if (!KwaiAPIFactory.isKwaiAuthorized()) {
                LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Signature wrong.");
                activity.finish();
                return false;
            }
        }
        return true;
    }

    /**
     * The API level comes from KwaiAPIFactory; isRealNameVerified treats values above 1 as
     * supported.
     */
    public int getApiVersion() {
        return KwaiAPIFactory.getKwaiApiLevel();
    }

}
