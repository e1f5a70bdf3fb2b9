/*
 * Drives the SDK's lifecycle through one lazily created instance. The host Application calls
 * onAppAttachBaseContext and then onAppCreate, and the game then calls init and later login or
 * pay. Attach stores the Application in GlobalData, empties and refills the application listener
 * list, and starts activity tracking. Create sets up logging, the channel SDK plugin (which fills
 * the static channel), push, share, the IPlugin list and the download and task machinery. init
 * records the init listener, prepares the user and pay plugins, checks the requested plugin ids,
 * reports the result through the listener and starts the plugins.
 */
package com.kwai.opensdk.allin.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.Share;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.monitor.MonitorReporter;
import com.kwai.opensdk.allin.internal.loader.SdkDataLoader;
import com.kwai.opensdk.allin.internal.startup.Initializer;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Expected call order is onAppAttachBaseContext, then onAppCreate, then init, then login or pay.
 */
public class AllInSdkClient {
    /**
     * Created on first use by the synchronized getInstance; it is never reset.
     */
    private static AllInSdkClient instance = null;

    /**
     * Filled by initThirdSdk during onAppCreate, or on demand by getChannel; checkPlugins reports
     * a failure if it is still empty when init runs.
     */
    private static String channel;
    /**
     * Cached by getVersion once the ISdk plugin returns a non-empty value.
     */
    private static String version;

    //权限申请完成后继续初始化
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        // Message code 100 reruns only the channel plugin's onInit and ignores every other code;
        // unlike init, it does not start the IPlugin list.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                ISdk sdkPlug = PluginsManager.getInstance().getPlugin(ISdk.class);
                if (sdkPlug != null) {
                    sdkPlug.onInit();
                    Flog.debug("AllInSDKClient", "申请权限后初始化");
                }
            }
        }
    };

    /**
     * An empty appName falls back to the Application's ApplicationInfo.name, and a null or empty
     * plugin array falls back to ids 1 and 2, which checkPlugins treats as the user and pay
     * plugins.
     */
    public void init(boolean debug, AllInInitListener allInSdkListener, String appName, int[] plugins) {
        if (TextUtils.isEmpty(appName)) {
            appName = GlobalData.getApplication().getApplicationInfo().name;
        }
        if (plugins == null || plugins.length <= 0) {
            plugins = new int[]{1, 2};
        }


        // Set before the first Flog call so that init's own logging already follows the debug
        // flag.
        Constant.logEnabled = debug;
        Flog.debug("init", "init start");
        GlobalData.setAppName(appName);

        if (allInSdkListener == null) {
            Flog.debug("init", "init fail:allInSdkListener is null");
            throw new IllegalArgumentException("AllInSdkListener can not be null");
        }

        // Must be stored before checkPlugins, which reports every outcome through
        // GlobalData.getInitListener.
        GlobalData.setInitListener(allInSdkListener);
        if (GlobalData.getApplication() != null) {
            UserPlugin.getInstance().init();          //授权插件初始化
            PayPlugin.getInstance().init();           //支付插件初始化
            // checkPlugins reports success or failure but does not stop init: plugins are still
            // started after a reported failure, and only a manifest version mismatch aborts, by
            // throwing.
            checkPlugins(plugins);

            ISdk sdkPlug = PluginsManager.getInstance().getPlugin(ISdk.class);
            boolean go = false;
            // needsPermissionCheck returns false, so go is true and checkPermission is not called
            // on this path.
            if (needsPermissionCheck()) {
                go = checkPermission();
            } else go = true;
            if (go) {
                // When go is false (permissions requested, or no top activity), neither onInit nor
                // any plugin start runs here.
                if (sdkPlug != null) {
                    sdkPlug.onInit();
                }
                List<IPlugin> pluginList = PluginsManager.getInstance().getPlugins(IPlugin.class);
                if (pluginList.size() > 0) {
                    for (IPlugin plugin : pluginList) {
                        plugin.start();
                    }
                }
            }

        } else {
            Flog.debug("init", "init fail:Application in null");
            // Uses the same failure code 1002 as the checks in checkPlugins.
            GlobalData.getInitListener().onFailed(1002, "Application in null");
        }
        // Runs on every path with an Application; without one TaskDispatchManager cannot start.
        if (GlobalData.getApplication() != null) {
            TaskDispatchManager.dispatchDestroy();     //任务调度删除
        }
        Flog.debug("init", "init end");
    }

    private boolean needsPermissionCheck() {

        return false;
    }

    /**
     * Below API 23 it returns true without checking. Otherwise, with no top Activity it returns
     * false without asking for anything. With a top Activity it collects the missing permissions
     * among the five listed, requests them, and returns false. For example, if only
     * WRITE_EXTERNAL_STORAGE is missing, a one-element array is requested and the result is false.
     */
    public static boolean checkPermission() {
        Flog.debug("permission", "check");
        Activity topActivity = ActivityLifeCycleManager.getInstance().getTopActivity();  //获取top 的Activity
        if (topActivity != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else {
                List<String> missingPermissions = new ArrayList<>();
                String[] requestPermissions = new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE
                };
                for (String permission : requestPermissions) {
                    if (!PermissionUtil.hasPermission(permission)) {
                        missingPermissions.add(permission);
                    }
                }
                if (missingPermissions.size() > 0) {
                    Flog.debug("perimission", "not have:" + missingPermissions.toString());
                    PermissionUtil.requestPermission(topActivity, missingPermissions.toArray(new String[missingPermissions.size()]), PermissionUtil.PermissionType.INIT_PERMISSION);
                    return false;
                } else return true;
            }
        }
        Flog.debug("permission", "activity is null");
        return false;

    }

    /**
     * Id 1 needs a supporting UserPlugin, id 2 a supporting PayPlugin, and id 3 an ILog plugin
     * registered in PluginsManager; any other id counts as a failure. The checks then run in order
     * (failed ids, empty channel, manifest version) and exactly one listener callback fires unless
     * the version check throws. For example, {1, 2, 5} with pay unsupported reports "[2 5]".
     */
    private void checkPlugins(int[] plugins) {
        if (plugins == null || plugins.length < 1) {
            GlobalData.getInitListener().onFailed(1002, "plugins is null");
        } else {
            StringBuilder sb = new StringBuilder();
            // Each int is boxed to Integer and unboxed again for the == comparisons.
            for (Integer p : plugins) {
                if (p == 1) {
                    if (!UserPlugin.getInstance().isSupport("")) {
                        //若需要授权插件请确保 jar 包正确，若不需要授权插件，请截取对应的方法代码
                        sb.append(p).append(" ");
                    }
                } else if (p == 2) {
                    if (!PayPlugin.getInstance().isSupport("")) {
                        //若需要支付插件请确保 jar 包正确，若不需要支付插件，请截取对应的方法代码
                        sb.append(p).append(" ");
                    }
                } else if (p == 3) {
                    ILog ilog = PluginsManager.getInstance().getPlugin(ILog.class);
                    if (ilog == null) {
                        //若需要日志插件请确保 jar 包正确，若不需要日志插件，请截取对应的方法代码
                        sb.append(p).append(" ");
                    }
                } else {
                    //未知插件类型视为初始化失败
                    sb.append(p).append(" ");
                }
            }
            // A missing or empty meta-data value skips the version comparison below.
            String metaVersionName = AllInSdkUtil.getMetaData("ALLIN_VERSION_NAME");   //从 AndroidManifest 获取版本名称，用于与 SDK 版本作版本校验
            if (sb.length() > 0) {
                // trim removes the trailing space left by the last append.
                GlobalData.getInitListener().onFailed(1002, "The following plugs initialization failed:[" + sb.toString().trim() + "]");
            } else if (TextUtils.isEmpty(channel)) {
                GlobalData.getInitListener().onFailed(1002, "Channel SDK init fail");
            } else if (!TextUtils.isEmpty(metaVersionName) && !metaVersionName.equals("1.4.11")) {
                //版本校验
                throw new RuntimeException("The current SDK version is 1.4.11, but the Android Manifest version is "
                        + metaVersionName + ".\n" +
                        "Please add the following data to AndroidManifest:\n" +
                        "<meta-data android:name=\"ALLIN_VERSION_NAME\" android:value=\"1.4.11\"/>");
            } else {
                GlobalData.getInitListener().onSuccess(channel);
            }
        }
    }

    public static synchronized AllInSdkClient getInstance() {
        if (instance == null) {
            instance = new AllInSdkClient();
        }
        return instance;
    }


    /**
     * 登录授权
     */
    public boolean login(AllInUserListener userListener, UserType.Login loginType) {
        // Throws IllegalStateException when no Application is stored. The last argument is true
        // for every login type except STAND_ALONE.
        checkInit();

        return UserPlugin.getInstance().login(userListener, loginType, !(UserType.Login.STAND_ALONE.equals(loginType)));
    }


    public void closeFloat() {
        UserPlugin.getInstance().closeFloat();
    }


    public void pay(PayModel model, AllInPayListener payListener) {
        // The same Application check as login applies before paying.
        checkInit();
        PayPlugin.getInstance().pay(model, payListener);
    }

    /**
     * Tests only that an Application is stored, which onAppAttachBaseContext already does, so it
     * passes even if init has not yet run.
     */
    private void checkInit() {
        if (GlobalData.getApplication() == null) {
            Flog.error("checkInit", "login cancel,  allin sdk not init");
            throw new IllegalStateException("login cancel,  allin sdk not init");
        } else {
            Flog.debug("checkInit", "check success");
        }
    }

    /**
     * 在 Application 的 onCreate 中调用
     */
    public void onAppCreate(Application application) {
        Flog.debug("init", "onAppCreate");
        // Stored again here, after attach, because getDeveloperConfig (used by checkAppId) reads
        // the asset file through it.
        GlobalData.setApplication(application);
        // getChannel may fill the channel from the ISdk plugin even before initThirdSdk runs
        // below.
        Flog.onAppCreate(application, getChannel());
        MonitorReporter.init(application);
        // 检查接入信息
        checkAppId();
        // Sets the static channel that checkPlugins later requires to be non-empty.
        initThirdSdk(application);
        for (IApplicationListener applicationListener : GlobalData.getApplicationListeners()) {
            applicationListener.onApplicationCreate(application);
        }

        // Foreground tracking is registered here, while top-activity tracking was registered
        // during attach.
        application.registerActivityLifecycleCallbacks(AppForegroundStatusManager.getInstance());

        //初始化推送
        if (Push.getInstance() != null) {
            Push.getInstance().init(application);
        }
        //初始化分享
        Share share = Share.getInstance();
        if (share != null) {
            share.share();
        }

        // Calls init(application) on every IPlugin; their start() calls happen later, in init.
        initPlugins(application);

        FileDownloader.setup(application);    //下载初始化
        // Turns the downloader's logging off after setup.
        FileDownloadLog.NEED_LOG = false;
        TaskDispatchManager.dispatchStartup();    //任务调度
        TaskDispatchManager.registerNetworkReceiver(application);
        Flog.startup(application);
    }

    private void checkAppId() {
        if (TextUtils.isEmpty(GlobalData.getConfigValue("kwai_app_id", ""))) {
            throw new RuntimeException("kwai_app_id is null,please set before Application -> onCreate() ");
        }

    }

    /**
     * 在 Application 的 attachBaseContext 中调用
     */
    public void onAppAttachBaseContext(Application application, Context base) {
        // The Application is stored before anything else so that later steps can read it from
        // GlobalData. The listener list is emptied before SdkDataLoader.init, so only listeners
        // added from that point on receive onAttachBaseContext and the later callbacks.
        Initializer.init(application);
        GlobalData.setApplication(application);
        GlobalData.setMainHandler(new Handler(Looper.getMainLooper()));
        Flog.init(application, base);
        Report.init(base);

        GlobalData.clearApplicationListeners();
        SdkDataLoader.init();

        // This registration lets getTopActivity work, which both checkPermission and
        // GlobalData.setAppName depend on.
        application.registerActivityLifecycleCallbacks(ActivityLifeCycleManager.getInstance());
        for (IApplicationListener applicationListener : GlobalData.getApplicationListeners()) {
            applicationListener.onAttachBaseContext(base);
        }
        Flog.debug("init", "onAppAttachBaseContext");
    }

    /**
     * Returns the cached channel when it is non-empty. Otherwise it asks the ISdk plugin and
     * caches that answer; an empty answer is asked for again on the next call. Returns "" when
     * there is no ISdk plugin.
     */
    public static String getChannel() {
        if (!NoneUtil.isNotEmpty(channel)) {    //双空验证
            ISdk sdk = PluginsManager.getInstance().getPlugin(ISdk.class);
            if (sdk != null) {
                channel = sdk.getChannel();
            } else return "";
        }
        return channel;
    }

    /**
     * Follows the same caching pattern as getChannel, returning "" when no ISdk plugin is
     * registered.
     */
    public static String getVersion() {
        if (!TextUtils.isEmpty(version)) {
            return version;
        }
        ISdk sdk = PluginsManager.getInstance().getPlugin(ISdk.class);
        if (sdk != null) {
            version = sdk.getVersion();
        } else return "";
        return version;
    }

    private void initThirdSdk(Application application) {
        // Without an ISdk plugin the channel stays empty, which later makes checkPlugins report
        // "Channel SDK init fail".
        ISdk sdk = PluginsManager.getInstance().getPlugin(ISdk.class);
        if (sdk != null) {
            sdk.initSDK(application);
            channel = sdk.getChannel();
            Flog.debug("init", "channel:" + channel);
        }
        Flog.debug("init", "instantiateThirdSDK");

    }

    private void initPlugins(Application application) {
        List<IPlugin> plugins = PluginsManager.getInstance().getPlugins(IPlugin.class);
        if (plugins.size() > 0) {
            for (IPlugin plugin : plugins) {
                plugin.init(application);
            }
        }
    }

    /**
     * Forwards the new configuration to each registered application listener in order.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        for (IApplicationListener applicationListener : GlobalData.getApplicationListeners()) {
            applicationListener.onConfigurationChanged(newConfig);
        }


    }

    public void onTerminate() {
        for (IApplicationListener applicationListener : GlobalData.getApplicationListeners()) {
            applicationListener.onCreate();
        }
    }

    /**
     * 将用户传入的参数加入开发者配置
     */
    public void setParams(Map<String, String> params) {
        // Null or empty params throw IllegalArgumentException. Params are merged into the loaded
        // config; if called before the config was ever read, the asset file is no longer loaded
        // afterwards.
        if (params != null && params.size() > 0) {
            GlobalData.addDeveloperConfig(params);
        } else {
            throw new IllegalArgumentException(" params is null");
        }
    }
}
