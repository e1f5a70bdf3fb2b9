/*
 * Static entry point for games: each method forwards to the internal AllInSdkClient singleton or
 * to UpdateManager, UserPlugin or DataUtil. The lifecycle hooks are called by AllInApplication.
 * Both init paths run through initWithUpgrade, so the upgrade settings are stored in UpdateManager
 * before internal initialization starts.
 */
package com.kwai.opensdk.allin.client;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.Map;

public class AllInSDKClient {

    /**
     * 设置cp信息key 形如{"gameId":"<GAME_ID>","appId":"<APP_ID>","appKey":"<APP_KEY>"}
     */
    public static void setGameConfig(Map<String, String> standarCpParams) {
        AllInSdkClient.getInstance().setParams(standarCpParams);
    }

    /**
     * 初始化SDK
     *
     * @param initListener 监听初始化是否成功
     * @param cpAppId      cp appId
     * @param features     本次打开的功能
     */
    public static void init(AllInInitListener initListener, String cpAppId, int[] features) {
        // Delegates with upgrade checking off and passes null to setUpgradeListener.
        initWithUpgrade(false, initListener, cpAppId, features, null);
    }

    /**
     * allin-sdk带有自带检查apk升级的能力 如果不需要 直接调用init即可
     *
     * @param initListener 监听初始化是否成功
     * @param cpAppId      cp appId
     * @param features     本次打开的功能
     * @param listener     监听apk的升级状态
     */
    public static void initWithUpgrade(boolean withUpgrade, AllInInitListener initListener, String cpAppId, int[] features, AllInApkUpgradeListener listener) {
        // The listener and the flag are stored before the internal init runs, so they are already
        // set when AllInSdkClient.init executes.
        UpdateManager.getInstance().setUpgradeListener(listener);
        UpdateManager.getInstance().setWithUpgrade(withUpgrade);
        // The first argument to the internal init is always false here; the withUpgrade choice
        // reaches the SDK only through UpdateManager.
        AllInSdkClient.getInstance().init(false, initListener, cpAppId, features);
    }

    public static String getSdkVersion() {
        return DataUtil.getSdkVersion();
    }

    public static String getChannel() {
        return AllInSdkClient.getChannel();
    }

    // 获取游戏ID
    public static String getGameId() {
        return UserPlugin.getInstance().getGameId();
    }

    public static void pay(PayModel payModel, AllInPayListener listener) {
        AllInSdkClient.getInstance().pay(payModel, listener);
    }

    public static void attachApplication(Application application) {
        AllInSdkClient.getInstance().onAppCreate(application);
    }

    public static void attachBaseContext(Application application, Context base) {
        AllInSdkClient.getInstance().onAppAttachBaseContext(application, base);
    }

    public static void onConfigChanged(Configuration newConfig) {
        AllInSdkClient.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onTerminate() {
        AllInSdkClient.getInstance().onTerminate();
    }

    /**
     * Exiting only closes the floating view through closeFloat; it does not call onTerminate.
     */
    public static void onExit() {
        AllInSdkClient.getInstance().closeFloat();
    }

    public static boolean login(AllInUserListener listener, UserType.Login type) {
        // The boolean is returned straight from the internal client's login call.
        return AllInSdkClient.getInstance().login(listener, type);
    }

}
