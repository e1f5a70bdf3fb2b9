/*
 * Fronts the user plugin from the plugin manager, or the default implementation when the developer
 * config is empty, forwarding login, bind, account switch, token refresh, real-name and
 * float-window calls after checking support by method name. login may first request the storage
 * permission and park a retry, which the lifecycle listener runs when the permission result
 * arrives. The plugin's login then starts only after UpdateManager's update check. Most UI-facing
 * calls are posted to the main thread. The class also holds the game id and token that the pay
 * flow reads, and a login status that becomes LOGINING when login starts.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.DefaultImpl;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.security.InvalidParameterException;

public class UserPlugin implements IPlugins, IUserV2 {

    /**
     * Eager singleton reached through getInstance.
     */
    private static UserPlugin instance = new UserPlugin();
    /**
     * Null until init, and it stays null when no plugin is found and the developer config is not
     * empty.
     */
    protected IUser userPlugin;

    private AllInUserListener userListener;
    private AllInRealNameListener realNameListener;
    /**
     * Static and only incremented, so storage permission is requested at most three times per
     * process, after which login proceeds without asking.
     */
    private static int loginPermissionRetries = 0;

    /**
     * Fields are null until setAccountInfo or clearAccountInfo runs.
     */
    private AccountInfo accountInfo =new AccountInfo();

    private static final class AccountInfo{
        String gameId;
        String accountToken;
    }

    public static UserPlugin getInstance() {
        return instance;
    }

    /**
     * Starts as NONE_LOGIN; this class sets only LOGINING itself, and other states come through
     * setLoginStatus.
     */
    private LoginStatusType loginStatus= LoginStatusType.NONE_LOGIN;


    private boolean initialized;

    /**
     * The lookup runs once, but the DefaultImpl fallback is checked on every call.
     */
    public void init() {
        if (!initialized) {
            userPlugin = PluginsManager.getInstance().getPlugin(IUser.class);
            initialized = true;
        }
        if (userPlugin == null) {
            if (DefaultImpl.getInstance().isDeveloperConfigEmpty()) {
                userPlugin = DefaultImpl.getInstance();
            }
        }
        Flog.debug("user", "userInit:" + userPlugin);
    }

    /**
     * Lazily initialises; an empty name is true whenever a plugin exists, and other names are
     * delegated to the plugin.
     */
    public boolean isSupport(String method) {
        if (!initialized) {
            init();
        }
        if (userPlugin == null) {
            Flog.verbose("User", " isSupport :" + method + " false ,user is null");
            return false;
        }
        if ("".equals(method)) {
            //method为空 不论是否支持都返回true
            return true;
        } else {
            if (!"".equals(method)) {
                if (userPlugin.isMethodSupport(method)) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Holds the deferred login while the permission prompt is open. The runnable clears it before
     * calling login again, so it runs only once.
     */
    private Runnable pendingPermissionRetry = null;

    /**
     * Runs the pending retry once the storage permission prompt is answered.
     */
    private final ActivityLifeCycleListenerImpl permissionResultListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Only the storage request code triggers the retry, and it runs whether or not the
            // permission was granted, because the retry passes false and skips the prompt.
            if (pendingPermissionRetry != null
                    && requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
                pendingPermissionRetry.run();
            }
        }
    };

    @Override
    public boolean login(final AllInUserListener listener, UserType.Login loginType, boolean needRequestPermission) {
        Flog.debug("User", "开始登录流程");
        userListener = listener;
        // The listener is assigned before this check, so a null argument also clears the stored
        // listener before the exception.
        if (userListener == null) {
            Flog.debug("User", "userListener is null");
            throw new InvalidParameterException("userListener is null");
        }
        boolean hasPermission = PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Flog.debug("login", "hasPermission:" + hasPermission +" need check:"+needRequestPermission);
        // Example: with no permission, calls one to three each prompt and raise the counter to 1,
        // 2 and 3, and the third also logs the exception; a fourth call goes straight to login.
        if (!hasPermission && needRequestPermission&&loginPermissionRetries < 3) {
            Flog.debug("login", "wait Permission callBack");
            Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
            // With no activity or below API 23, no prompt is shown and login continues directly.
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingPermissionRetry = new Runnable() {
                    @Override
                    public void run() {
                        pendingPermissionRetry = null;
                        login(listener, loginType, false);
                    }
                };
                loginPermissionRetries++;
                if (loginPermissionRetries > 2) {//需要特别注意是否实现了onRequestPermissionsResult方法
                    Flog.logException(new IllegalStateException(" This method \"onRequestPermissionsResult\" is not implemented on the activity"));
                }
                GlobalData.addActivityLifeCycleListener(permissionResultListener);
                PermissionUtil.requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                // Returns false while waiting; the real login happens when the retry runs.
                return false;
            }
        }
        // A non-null loginType takes the v2 path and returns whether the plugin can log in without
        // UI. If v2 is unsupported, it falls through to return false.
        if (null != loginType) {//只有调用sdk指定方式登录接口的才走这
            if (isSupport("login-v2") && userPlugin instanceof IUserV2) {
                Flog.debug("login", "v2 login");
                boolean result = ((IUserV2) userPlugin).isSupportLoginWithoutUi(loginType);
                if (result) {
                    // Login is deferred until the update check finishes, and the status only
                    // becomes LOGINING at that point.
                    UpdateManager.getInstance().runAfterUpdateCheck(new Runnable() {

                        @Override
                        public void run() {
                            loginStatus = LoginStatusType.LOGINING;
                            ((IUserV2) userPlugin).login(listener, loginType, needRequestPermission);
                        }
                    });

                }
                return result;
            }
        } else {
            if (isSupport("login")) {
                Flog.debug("User", "call sdk login support");
                UpdateManager.getInstance().runAfterUpdateCheck(new Runnable() {

                    @Override
                    public void run() {
                        loginStatus = LoginStatusType.LOGINING;
                        userPlugin.login();
                    }
                });
            } else {
                Flog.debug("User", "sdk not support");
                // Reports 1004 synchronously on the caller's thread.
                userListener.onLoginFailed(1004, "This method does not support");
            }
        }
        return false;
    }

    /**
     * Unlike the float calls, realNameRegister runs on the calling thread. Without a real-name
     * listener, the failure goes to the init listener.
     */
    public void startRealNameRegister(final AllInRealNameListener listener) {
        realNameListener = listener;
        if (isSupport("realNameRegister")) {
            userPlugin.realNameRegister();
        } else {
            if (realNameListener != null) {
                realNameListener.onVerifyFailed(1004, "This method does not support");
            } else {
                GlobalData.getInitListener().onFailed(1004, "This method does not support");
            }
        }
    }

    public AllInUserListener getUserListener() {
        return userListener;
    }

    public AllInRealNameListener getRealNameListener() {
        return realNameListener;
    }

    /**
     * Empty strings make PayPlugin's user-info check fail with 3016 until the next setAccountInfo.
     */
    public void clearAccountInfo() {
        accountInfo.accountToken ="";
        accountInfo.gameId = "";
    }

    /**
     * The token comes from getToken and the game id from the model's uid.
     */
    public void setAccountInfo(AccountModel accountModel){
        accountInfo.accountToken = accountModel.getToken();
        accountInfo.gameId = accountModel.getUid();
    }

    public String getAccountToken() {
        return accountInfo.accountToken;
    }

    public String getGameId() {
        return accountInfo.gameId;
    }

    /**
     * Posted to the main thread without a support check, unlike closeFloat.
     */
    public void showFloat(final Activity activity) {
        ThreadUtil.runOnMain(new Runnable() {

            @Override
            public void run() {
                userPlugin.showFloat(activity);
            }
        });
    }

    public void hideFloat(final Activity activity) {
        ThreadUtil.runOnMain(new Runnable() {

            @Override
            public void run() {
                userPlugin.hideFloat(activity);
            }
        });
    }

    /**
     * Does nothing when the method is unsupported or the plugin is not IUserV2.
     */
    @Override
    public void closeFloat() {
        if (isSupport("close_float")) {
            if (userPlugin instanceof IUserV2) {
                ThreadUtil.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        ((IUserV2) userPlugin).closeFloat();
                    }
                });
            }
        }
    }

    /**
     * Returns true only when support is confirmed; the bind itself runs later on the main thread.
     */
    @Override
    public boolean bind() {
        if (isSupport("bind")) {
            if (userPlugin instanceof IUserV2) {
                ThreadUtil.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        ((IUserV2) userPlugin).bind();
                    }
                });
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * When unsupported, reports 1004 to the user listener, or to the init listener if none is set.
     */
    @Override
    public boolean bind(final UserType.Login loginType) {
        if (isSupport("bind_v2") && userPlugin instanceof IUserV2) {
            ThreadUtil.runOnMain(new Runnable() {

                @Override
                public void run() {
                    ((IUserV2) userPlugin).bind(loginType);
                }
            });
            return true;
        }
        if (userListener != null) {
            userListener.onLoginFailed(1004, "This method does not support");
        } else {
            GlobalData.getInitListener().onFailed(1004, "This method does not support");
        }
        return false;
    }


    /**
     * Uses the same support-or-1004 pattern as bind with a login type, under the name
     * SWITCH_ACCOUNT.
     */
    @Override
    public void switchLogin(final UserType.Login loginType) {
        if (isSupport("SWITCH_ACCOUNT") && userPlugin instanceof IUserV2) {
            ThreadUtil.runOnMain(new Runnable() {

                @Override
                public void run() {
                    ((IUserV2) userPlugin).switchLogin(loginType);
                }
            });
        } else {
            if (userListener != null) {
                userListener.onLoginFailed(1004, "This method does not support");
            } else {
                GlobalData.getInitListener().onFailed(1004, "This method does not support");
            }
        }
    }

    /**
     * The listener is replaced even when refresh is unsupported and false is returned.
     */
    @Override
    public boolean refreshToken(final AllInUserListener listener) {
        userListener = listener;
        if (isSupport("REFRESH_TOKEN")) {
            if (userPlugin instanceof IUserV2) {
                ThreadUtil.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        ((IUserV2) userPlugin).refreshToken(listener);
                    }
                });
                return true;
            }

        }
        return false;
    }

    /**
     * Uses the same support check as the v2 branch of login, without starting a login.
     */
    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login loginType) {
        if (isSupport("login-v2") && userPlugin instanceof IUserV2) {
            return ((IUserV2) userPlugin).isSupportLoginWithoutUi(loginType);
        }
        return false;
    }


    public LoginStatusType getLoginStatus() {
        return loginStatus;
    }

    /**
     * Lets other code move the status past LOGINING, for example after a login finishes or a
     * logout.
     */
    public void setLoginStatus(LoginStatusType loginStatus) {
        this.loginStatus = loginStatus;
    }
}
