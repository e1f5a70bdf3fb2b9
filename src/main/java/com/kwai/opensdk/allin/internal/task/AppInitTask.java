/*
 * Ties startup reporting to three lifecycle callbacks: onStartup reports a launch event and starts
 * DfpClient, onRestore logs APP_START and reports an init event, and onPause logs through
 * Flog.login and attaches the game id to a crash-report class found by name.
 */
package com.kwai.opensdk.allin.internal.task;

import com.velraria.fingerprint.DfpCallback;
import com.velraria.fingerprint.DfpClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ReflectUtil;

/**
 * 功能描述: App 初始化 回调任务
 *
 */

public class AppInitTask extends TaskDispatchManager.DispatchTask {

    @Override
    public void onPause() {
        Flog.login();
        // The method is invoked statically (null target) with the application and the game id; any
        // failure, including the class being absent, is swallowed.
        try {
            // bugly 统计
            ReflectUtil.invokeMethodOnClass(Class.forName("com.tencent.bugly.crashreport.CrashReport"),
                    null,
                    "putUserData",
                    new Object[] {GlobalData.getApplication(), "allinSdkGameId", AllInSDKClient.getGameId()});
        } catch (Exception e) {
            // bugly is optional
        }
    }

    @Override
    public void onStartup() {
        super.onStartup();
        SDKReport.reportEvent("allin_sdk_launch", null);
        // The id arrives later in the callback and is stored with DataUtil.setCustomInfo; a
        // failure is only logged and stores nothing.
        DfpClient.getInstance().init(GlobalData.getApplication(), GlobalData.getConfigValue("kwai_app_id",""), new DfpCallback() {
            @Override
            public void onSuccess(String did) {
                Flog.debug("global_id", did);
                DataUtil.setCustomInfo(did);
            }

            @Override
            public void onFailure(int code, String msg) {
                Flog.debug("Global", "code:" + code + " msg:" + msg);
            }
        });
    }

    @Override
    public void onRestore() {
        super.onRestore();
        Flog.logCustom("APP_START", null);
        SDKReport.reportEvent("allin_sdk_init", null);
    }
}
