/*
 * Holds the SDK's process-wide state in static fields and creates API objects over it. init must
 * run first: it stores the application context, reads the saved access and game tokens, sets the
 * report mode, and starts foreground tracking, server-time loading and certification. Until then,
 * createApi, getKwaiApiLevel, isKwaiAuthorized and isKwaiInstalled throw IllegalStateException.
 * Login results and game tokens come in through saveLoginResult and setGameToken, which also
 * persist them. onLoginSuccess marks the session and starts certification, while onLogout wipes
 * memory and stored data. Single callbacks are held weakly, and listeners are kept in lists that
 * reject null and duplicates.
 */
package com.kwai.opensdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.kwai.opensdk.bind.BindResultListener;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.AppForegroundTracker;
import com.kwai.opensdk.common.ServerTimeManager;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.util.AppInfoUtils;
import com.kwai.opensdk.common.util.ILog;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.live.LiveInfoCallback;
import com.kwai.opensdk.login.LoginMessageListener;
import com.kwai.opensdk.login.request.model.LoginIntentParams;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayListenerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述 KwaiOpenAPI 创建工厂
 */
public final class KwaiAPIFactory {
    /**
     * 描述 是否允许游客登录
     */
    private static boolean touristAllowed;

    /**
     * 描述 当前环境是否允许输出日志
     */
    private static boolean debugEnabled = true;

    /**
     * Set by init and returned by getAppId; onLoginSuccess passes it when starting a certification
     * session. It is null before init.
     */
    private static String appId;

    /**
     * 描述 登录返回的 access token，需要保存
     */
    private static String accessToken;

    /**
     * 描述 用户登录成功回调中拿到 game_token 参数，需要保存
     */
    private static GameToken gameToken;

    /**
     * Held weakly, so a callback set here must be strongly referenced elsewhere; once it is
     * collected, the matching getter returns null. The login and live callbacks below work the
     * same way.
     */
    private static WeakReference<BindResultListener> authCallback;

    /**
     * Application context from init; checkInitialized treats null here as not initialized.
     */
    private static Context context;

    /**
     * Only onLoginSuccess sets it and only onLogout clears it; init does not restore it even when
     * saved tokens are loaded.
     */
    private static boolean loggedIn;

    private static WeakReference<LoginMessageListener> loginCallback;

    private static WeakReference<LiveInfoCallback> liveCallback;

    /**
     * Each list starts with capacity one. The add methods are synchronized on the class, but the
     * getters below hand out these same list objects.
     */
    private static List<ILoginListener> loginListeners = new ArrayList<>(1);

    private static List<IBindListener> bindListeners = new ArrayList<>(1);

    private static List<ILiveListener> liveListeners = new ArrayList<>(1);

    private static List<IWatchLiveListener> watchLiveListeners = new ArrayList<>(1);

    /**
     * 描述 日志上报方式选择
     */
    private static int reportMode = 0;

    private KwaiAPIFactory() {
    }

    private static void checkInitialized() {
        if (context == null) {
            throw new IllegalStateException("Kwai API must be initialized first when launching the app.");
        }
    }

    /**
     * 描述 初始化
     *
     * @param application 生命周期和 application 保持一致的 Context
     * @param appId       分配的 APP_ID
     */
    public static void init(@NonNull Application application, @NonNull String appId,
                            boolean isTouristAllowed, boolean isDebugEnabled,
                            boolean isAccountSwitchEnabled, ILog log, GlobalConfigListener listener) {
        LogUtil.setLogger(log);
        KwaiAPIFactory.debugEnabled = isDebugEnabled;
        touristAllowed = isTouristAllowed;
        // Stored before the SharedPrefsUtil reads below, which take this field. Storing
        // getApplicationContext rather than the caller's object keeps it valid for the whole
        // process.
        KwaiAPIFactory.context = application.getApplicationContext();
        KwaiAPIFactory.appId = appId;
        // Saved tokens are read back here, so a game token persisted by setGameToken in an earlier
        // run is available right after init, while loggedIn stays false.
        accessToken = SharedPrefsUtil.getOtherToken(context, "kwai");
        gameToken = SharedPrefsUtil.getGameToken(context, "kwai");
        // reportMode is 1 when account switching is enabled, 0 otherwise; each init overwrites it.
        if (isAccountSwitchEnabled) {
            reportMode = 1;
        } else {
            reportMode = 0;
        }
        application.registerActivityLifecycleCallbacks(AppForegroundTracker.getInstance());
        ServerTimeManager.getInstance().loadCachedTime(application);
        // Certification gets the same version string that getSdkVersion returns.
        CertificationManager.init(application, "kwai", getSdkVersion());
        GlobalConfig.setListener(listener);
    }

    /**
     * 描述 创建返回 IKwaiAPI 实例
     *
     * @return 返回 API 实例
     */
    public static IKwaiAPI createApi() {
        checkInitialized();
        // Each call returns a new KwaiAPIImpl over the single application context, so all
        // instances share this class's static state.
        return new KwaiAPIImpl(context);
    }

    /**
     * 描述 保存登录返回结果
     *
     * @param result 保存用户登录成功数据
     */
    static void saveLoginResult(LoginIntentParams result) {
        // A null result is ignored. Only the access token changes in memory, while both tokens
        // from the result are persisted; the game token is untouched.
        if (result != null) {
            accessToken = result.getAccessToken();
            SharedPrefsUtil.saveOtherToken(context, "kwai", result.getAccessToken(), result.getOtherToken());
        }
    }

    public static void setLoginCallback(LoginMessageListener loginCallback) {
        // Passing null clears the current referent but keeps the WeakReference, so
        // getLoginCallback then returns null. A non-null listener replaces the reference.
        if (loginCallback == null) {
            if (KwaiAPIFactory.loginCallback != null) {
                KwaiAPIFactory.loginCallback.clear();
            }
            return;
        }
        KwaiAPIFactory.loginCallback = new WeakReference<LoginMessageListener>(loginCallback);
    }

    static synchronized void addLoginListener(ILoginListener loginListener) {
        // Skips null and any listener already present by equals, so adding the same one twice
        // keeps a single entry. The bind and live variants behave the same way.
        if (loginListener == null) {
            return;
        }
        if (loginListeners.contains(loginListener)) {
            return;
        }
        loginListeners.add(loginListener);
    }

    static synchronized void addBindListener(IBindListener bindListener) {
        if (bindListener == null) {
            return;
        }
        if (bindListeners.contains(bindListener)) {
            return;
        }
        bindListeners.add(bindListener);
    }

    static synchronized void addLiveListener(ILiveListener liveListener) {
        if (liveListener == null) {
            return;
        }
        if (liveListeners.contains(liveListener)) {
            return;
        }
        liveListeners.add(liveListener);
    }

    static synchronized void addPayListener(IPayListener payListener) {
        // Forwarded without the null or duplicate checks applied to the other listener kinds here.
        PayListenerManager.addListener(payListener);
    }

    public static void setAuthCallback(BindResultListener authCallback) {
        // Same clearing rule as setLoginCallback: null empties the existing reference.
        if (authCallback == null) {
            if (KwaiAPIFactory.authCallback != null) {
                KwaiAPIFactory.authCallback.clear();
            }
            return;
        }
        KwaiAPIFactory.authCallback = new WeakReference<BindResultListener>(authCallback);
    }

    public static void setGameToken(GameToken token) {
        // Rejects null tokens and tokens whose game token or game id is null or empty, leaving the
        // previous token in place. Accepted tokens are persisted through context, so init must
        // have run first.
        if (token == null || TextUtils.isEmpty(token.getGameToken()) || TextUtils.isEmpty(token.getGameId())) {
            return;
        }
        gameToken = token;
        SharedPrefsUtil.saveGameToken(context, token, "kwai");
    }

    public static boolean isSandbox() {
        // Returns touristAllowed, the isTouristAllowed argument of the last init; it is false
        // before init.
        return touristAllowed;
    }

    public static boolean isDebug() {
        // Stays true until init stores the caller's flag.
        return debugEnabled;
    }

    public static int getKwaiApiLevel() {
        checkInitialized();
        return AppInfoUtils.getKwaiApiLevel(context);
    }

    public static String getAppId() {
        return appId;
    }

    static BindResultListener getAuthCallback() {
        // Null when never set, cleared by a null setter call, or collected.
        if (authCallback != null) {
            return authCallback.get();
        }
        return null;
    }

    static LoginMessageListener getLoginCallback() {
        if (loginCallback != null) {
            return loginCallback.get();
        }
        return null;
    }

    static LiveInfoCallback getLiveCallback() {
        if (liveCallback != null) {
            return liveCallback.get();
        }
        return null;
    }

    public static void setLiveCallback(LiveInfoCallback liveCallback) {
        // Same clearing rule as setLoginCallback.
        if (liveCallback == null) {
            if (KwaiAPIFactory.liveCallback != null) {
                KwaiAPIFactory.liveCallback.clear();
            }
            return;
        }
        KwaiAPIFactory.liveCallback = new WeakReference<LiveInfoCallback>(liveCallback);
    }

    public static boolean isKwaiAuthorized() {
        checkInitialized();
        return AppInfoUtils.isAuthorized(context);
    }

    static boolean isKwaiInstalled() {
        checkInitialized();
        return AppInfoUtils.isKwaiInstalled(context);
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    @Nullable
    public static GameToken getGameToken() {
        return gameToken;
    }

    public static boolean isTouristOrStandalone() {
        // False when there is no game token; otherwise true if that token is tourist or
        // standalone.
        return gameToken != null && (gameToken.isTourist() || gameToken.isStandalone());
    }

    @Nullable
    public static Context getContext() {
        return context;
    }

    static void onLoginSuccess() {
        // Sets loggedIn even without a game token. A certification session starts only when a
        // token is present, using appId with the token's game id and token.
        loggedIn = true;
        LogUtil.info("kwai", "onLoginSuccessAndReport" + getGameToken());
        if (getGameToken() != null) {
            CertificationManager.startSession(appId, getGameToken().getGameId(), getGameToken().getGameToken());
        }
    }

    static void onLogout() {
        // Does nothing unless onLoginSuccess ran, so tokens loaded at init without a marked login
        // stay in memory and storage.
        if (loggedIn) {
            // gameId is read before gameToken is cleared below, since the cached certification
            // result is removed by that id; a login without a game token has none.
            String gameId = gameToken != null ? gameToken.getGameId() : null;
            CertificationManager.removeCachedResult(gameId);
            loggedIn = false;
            accessToken = null;
            gameToken = null;
            SharedPrefsUtil.clearSdkData(context, "kwai");
        }
    }

    public static List<ILoginListener> getLoginListeners() {
        // Returns the list itself, not a copy, so a caller's changes or iteration happen outside
        // the class lock used when adding.
        return loginListeners;
    }

    public static List<IBindListener> getBindListeners() {
        return bindListeners;
    }

    public static List<ILiveListener> getLiveListeners() {
        return liveListeners;
    }

    public static List<IWatchLiveListener> getWatchLiveListeners() {
        return watchLiveListeners;
    }

    public static String getSdkVersion() {
        return "1.3.6";
    }

    public static int getReportMode() {
        return reportMode;
    }
}
