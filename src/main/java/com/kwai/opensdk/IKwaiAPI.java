/*
 * Declares everything a game calls on the SDK: sign-in, account binding and unbinding, payment,
 * live features, sharing, a floating account-center view, real-name certification and
 * anti-addiction status. Instances come from KwaiAPIFactory.createApi. That method throws
 * IllegalStateException until KwaiAPIFactory.init has stored a context, and it builds a new
 * KwaiAPIImpl on each call. All such instances therefore share the factory's static tokens,
 * callbacks and listener lists.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.certification.AddictionInfo;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GamingStatusListener;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

public interface IKwaiAPI {
    void login(Activity activity, KwaiLoginType loginType);

    boolean isLoginTypeSupported(KwaiLoginType loginType);

    /**
     * HandlerRouteActivity passes every intent it receives here, with itself as the activity, and
     * does not read the boolean result. Any Throwable thrown here makes that activity set
     * RESULT_CANCELED and finish.
     */
    boolean handleIntent(Intent intent, Activity activity);

    void addLiveListener(ILiveListener liveListener);

    /**
     * KwaiAPIFactory has a same-named static method that skips null and already-present listeners
     * when adding to its shared list.
     */
    void addLoginListener(ILoginListener loginListener);

    void showAccountCenter(Activity activity);

    void pay(Activity activity, PayParams payParams);

    void addPayListener(IPayListener listener);

    void clearLoginCache();

    void setDebugMode(boolean isDebug);

    void reportGameExit();

    /**
     * 描述 悬浮窗接口：API提供方允许接入方设置悬浮窗初始默认位置
     */
    void setFloatViewLocation(FloatViewInitLocation viewLocation);

    /**
     * 悬浮窗接口：悬浮窗是否可以显示
     */
    boolean canShowFloatView(Activity activity);

    /**
     * 悬浮窗接口：显示悬浮窗
     */
    void showFloatView(Activity activity);

    /**
     * 悬浮窗接口：隐藏悬浮窗
     */
    void hideFloatView(Activity activity);

    boolean isKwaiInstalled(Activity activity);

    boolean isLiveSupported(Activity activity);

    boolean isRealNameVerified();

    void addBindListener(IBindListener bindListener);

    void shareContent(Activity activity, String metaFile, String extraInfo);

    void release();

    /**
     * 设置悬浮窗是否可见
     */
    void setFloatViewVisible(boolean visible);

    /**
     * 返回悬浮窗(账号中心入口)是否正在显示中
     */
    boolean isFloatViewShowing();

    /**
     * 描述 绑定账号
     */
    void bindAccount(Activity activity, KwaiLoginType kwaiLoginType);

    /**
     * Takes the same Activity and KwaiLoginType arguments as bindAccount.
     */
    void unbindAccount(Activity activity, KwaiLoginType kwaiLoginType);

    void refreshLoginState();

    /**
     * 描述 启动游戏防沉迷，使用时需要注意是否已经获取了实名认证信息
     *
     * @param activity       当前activity，用于弹窗
     * @param callback       防沉迷结果回调
     * @param downloadEnable 缺失远程资源时是否允许后台静默下载
     */
    void startCertification(Activity activity, CertificationCallback callback, boolean downloadEnable);

    /**
     * 描述 弹出实名认证窗口
     *
     * @param activity 当前activity
     */
    void showCertificationDialog(Activity activity);

    /**
     * 描述 获取openId
     */
    String getOpenId();

    /**
     * 描述 获取上次游戏防沉迷回调的信息
     */
    AddictionInfo getAddictionInfo();

    /**
     * 添加游戏状态监听
     * @param listener 回调
     */
    void addGamingStatusListener(GamingStatusListener listener);

    /**
     * 描述 开启游戏解封弹窗提示
     *
     * @param enable   开启或关闭
     * @param interval 间隔
     */
    void setGamingRemindInterval(boolean enable, int interval);

    /**
     * Open new CS UI
     */
    void openCustomerService(Activity activity);
}
