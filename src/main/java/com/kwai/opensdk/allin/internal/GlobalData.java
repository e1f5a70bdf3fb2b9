/*
 * Holds the process-wide static state shared by the SDK: the Application, init listener, main
 * handler, a weak current-Activity reference, two de-duplicated listener lists and the developer
 * config. The config is read lazily from an asset properties file on first use, with empty values
 * removed, and addDeveloperConfig can extend it. getAppMarket takes the market value from an
 * explicit override first, then from the loaded config, then the default "ks". No field is
 * synchronized, and the listener getters return the live lists themselves.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * - 全局数据类
 *
 */
public class GlobalData {
    private static String appName;
    private static Application application;
    private static AllInInitListener initListener;
    private static Properties developerConfig;
    private static Handler mainHandler;
    /**
     * A weak reference, so storing the Activity here does not keep it alive.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * addActivityLifeCycleListener skips entries already present by equals, so adding twice
     * registers once.
     */
    private static List<ActivityLifeCycleListener> activityLifeCycleListeners = new ArrayList<>(5);
    private static List<IApplicationListener> applicationListeners = new ArrayList<>(5);
    private static String appMarket;

    public GlobalData() {

    }

    /**
     * Also takes a snapshot of the current top Activity, which may be null if none is tracked yet.
     */
    public static void setAppName(String name) {
        appName = name;
        Activity top = ActivityLifeCycleManager.getInstance().getTopActivity();
        currentActivity = new WeakReference<>(top);
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        GlobalData.application = application;
    }

    public static AllInInitListener getInitListener() {
        return initListener;
    }

    public static void setInitListener(AllInInitListener initListener) {
        GlobalData.initListener = initListener;
    }

    public static void setMainHandler(Handler mainHandler) {
        GlobalData.mainHandler = mainHandler;
    }

    public static List<ActivityLifeCycleListener> getActivityLifeCycleListeners() {
        return activityLifeCycleListeners;
    }

    public static void addActivityLifeCycleListener(ActivityLifeCycleListener lifeCycleListener) {
        if (!activityLifeCycleListeners.contains(lifeCycleListener))
            activityLifeCycleListeners.add(lifeCycleListener);
    }

    public static void addApplicationListener(IApplicationListener listener) {
        if (!applicationListeners.contains(listener)) {
            applicationListeners.add(listener);
        }
    }

    public static List<IApplicationListener> getApplicationListeners() {
        return applicationListeners;
    }

    public static void clearApplicationListeners() {
        applicationListeners.clear();
    }

    /**
     * The first call reads the asset file and requires an Application to be stored. When the file
     * cannot be read, the field stays null, so each call returns a new empty Properties and tries
     * again. String entries with empty values are removed, so a line "key=" behaves as if the key
     * were absent.
     */
    public static Properties getDeveloperConfig() {
        if (developerConfig == null) {
            Properties properties = AllInSdkUtil.readAssetProperties(getApplication(), "allin_developer_config.properties");
            developerConfig = properties;
            if (properties != null) { //去除值为空的配置
                Iterator<Map.Entry<Object, Object>> it = developerConfig.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, Object> entry = it.next();
                    if (entry.getValue() instanceof String && TextUtils.isEmpty((String) entry.getValue())) {
                        it.remove();
                        Flog.debug("properties", entry.getKey() + "=" + entry.getValue());
                    }
                }
            }
        }
        // Callers never get null back.
        return developerConfig == null ? new Properties() : developerConfig;
    }

    /**
     * A non-empty result is trimmed, so a value of only spaces comes back as "". The result is
     * null only when the key is absent and defVal is null.
     */
    public static String getConfigValue(String key, String defVal) {
        String value = getDeveloperConfig().getProperty(key, defVal);
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        return value;
    }

    public static Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * When no config has been loaded yet, an empty Properties is created, and the asset file is
     * then never read. putAll overwrites existing keys, and Properties throws NullPointerException
     * on a null key or value.
     */
    public static void addDeveloperConfig(Map<String, String> params) {
        if (developerConfig == null) {
            developerConfig = new Properties();
        }
        developerConfig.putAll(params);
    }

    /**
     * Reads the field directly instead of calling getDeveloperConfig, so before the config is
     * loaded it returns "ks" without reading the asset file.
     */
    public static String getAppMarket() {
        // 优先级：动态设置的值 > 已加载配置中的值 > 默认值
        if (!TextUtils.isEmpty(appMarket)) {
            return appMarket;
        } else if (developerConfig != null) {
            return developerConfig.getProperty("publish_app_market", "ks");
        }
        return "ks";
    }

    public static void setAppMarket(String appMarket) {
        GlobalData.appMarket = appMarket;
    }
}
