/*
 * Runs a login request on a background thread. Unless an account switch is forced, it first tries
 * the stored game token, refreshed with the saved refresh token. Failing that, it tries a
 * stand-alone login or a refresh call, and sends any token it gets to the host app's handler
 * activity as an intent. When those paths do not apply, or the refresh returns nothing, it falls
 * back on the UI thread to pushing a LoginPage onto the PageManager. Failures reach each
 * registered ILoginListener on the main thread. setLoginType and setSwitchAccount must be called
 * before tryLaunch, because the background task reads those fields when it runs.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.LaunchTask;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.service.LoginService;

import java.util.List;

public class GameLoginRequest extends LaunchTask {
    /**
     * May stay null: isAvailable is then false, the login type extra is left out, and the token
     * path goes to startLoginActivity because null is not REFRESH.
     */
    private KwaiLoginType loginType;
    private boolean switchAccount;
    private boolean loginInProgress;

    @Override
    public boolean isAvailable() {
        return loginType == KwaiLoginType.APP;
    }

    @Override
    public boolean tryLaunch(Activity activity) {
        // The work runs on an AsyncTask executor, so the network calls in refreshToken and
        // loginStandAlone stay off the UI thread. tryLaunch returns true at once, whatever the
        // outcome.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //如果switch_account为true 则需要强制登陆
                if (!switchAccount && !loginInProgress && activity != null) {
                    // Reached only when not switching account, no login is in progress and there
                    // is an activity. Otherwise the flow falls through to the login page with code
                    // 3001 or 3002, or to 1001 without an activity.
                    GameToken token = KwaiAPIFactory.getGameToken();
                    // With no stored token, only STAND_ALONE and REFRESH take a path here; APP and
                    // null types go straight to the login page.
                    if (token != null) {
                        // 选择用refresh token刷新token
                        GameToken refreshToken = LoginService.refreshToken(KwaiAPIFactory.getContext(),
                                KwaiAPIFactory.getAppId(), token.getGameId(),
                                SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"),
                                token.isTourist(), token.isStandalone());

                        // A null refresh result does not return, so control drops to the login
                        // page. Only the sign, the token string and the refresh flag are copied;
                        // the stored game id and the tourist and stand-alone flags are kept.
                        if (refreshToken != null) {
                            token.setTokenSign(refreshToken.getTokenSign());
                            token.setGameToken(refreshToken.getGameToken());
                            token.setLoginByRefreshToken(refreshToken.isLoginByRefreshToken());

                            KwaiAPIFactory.setGameToken(token);
                            // Every type other than REFRESH, null included, is sent as a login.
                            if (loginType != KwaiLoginType.REFRESH) {
                                startLoginActivity(activity, token);
                            } else {
                                LogUtil.log("login", "call refresh with login token");
                                startRefreshActivity(activity, token);
                            }
                            return;
                        }
                    } else if (loginType == KwaiLoginType.STAND_ALONE) {
                        LoginMessage response = LoginService.loginStandAlone(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), true);

                        // Error code 1 is success, the same test as LoginMessage.isSuccess.
                        if (response != null && response.getErrorCode() == 1) {
                            KwaiAPIFactory.setGameToken(response.getToken());

                            startLoginActivity(activity, response.getToken());
                        } else if (response != null) {
                            notifyFailure(response.getErrorCode(), response.getErrorMsg());
                        } else {
                            // A null response is reported as -1000, with the active network type
                            // added to the message.
                            notifyFailure(-1000, "response is null, network type " + NetworkTypeUtil.getActiveNetworkType(activity));
                        }

                        // This path always returns, so a stand-alone attempt never falls through
                        // to the login page, even when it fails.
                        return;
                    } else if (loginType == KwaiLoginType.REFRESH) {
                        LogUtil.log("login", "call refresh without login token");
                        startRefreshActivity(activity, null);
                        return;
                    }
                }

                // The activity is checked here and again inside the posted runnable, because it
                // can start finishing between the post and the run.
                if (activity != null && !activity.isFinishing()) {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                LogUtil.e("GameLoginRequest", "Please don't finish activity");
                                return;
                            }

                            Intent data = new Intent();
                            // switchAccount takes priority: with both flags true the code is 3001;
                            // with only loginInProgress true it is 3002; otherwise 0.
                            data.putExtra("EXTRA_CODE", switchAccount ? 3001 : loginInProgress ? 3002 : 0);
                            if(loginType != null) {
                                // The ordinal depends on the declaration order of KwaiLoginType,
                                // so reordering that enum changes the number the page receives.
                                data.putExtra("EXTRA_CODE_LOGIN_V2_TYPE", loginType.ordinal());
                            }

                            //将起app的login流程转发到自己的activity的login流程中
                            LoginPage loginPage = new LoginPage(activity, data);

                            PageManager pageManager = PageManager.getInstance();
                            // Uses the existing PageManager instance, or creates one bound to this
                            // activity when there is none.
                            if (pageManager == null){
                                pageManager = PageManager.createFor(activity);
                            }

                            pageManager.push(loginPage);
                        }
                    });
                } else {
                    // A null or finishing activity ends the request with listener code 1001.
                    notifyActivityFinished();
                }
            }
        });

        return true;
    }

    @Override
    public void cancel() {
        // Cancelling is reported to listeners as code 1003, not as a separate cancel event.
        notifyAppNotInstalled();
    }

    /**
     * Sends the token to the host app's own <package>.kwai.KwaiHandlerActivity with error code 1
     * and command kwai.localtoken.login. It is started for a result, so the handler sees this app
     * as its caller (KwaiAPIImpl.isCallerValid); startRefreshActivity does the same.
     */
    public void startLoginActivity(Activity activity, GameToken token) {
        LoginMessage loginMessage = new LoginMessage();
        loginMessage.setErrorCode(1);
        loginMessage.setToken(token);
        loginMessage.setCommand("kwai.localtoken.login");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");

        loginMessage.writeToIntent(intent);

        activity.startActivityForResult(intent, 0);
    }

    /**
     * @param activity
     * @param token 为 null 时以错误码 1004 发送
     */
    public void startRefreshActivity(Activity activity, GameToken token) {
        LoginMessage loginMessage = new LoginMessage();
        loginMessage.setErrorCode(token != null ? 1 : 1004);
        loginMessage.setToken(token);
        loginMessage.setCommand("kwai.localtoken.refresh");
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");

        loginMessage.writeToIntent(intent);

        activity.startActivityForResult(intent, 0);
    }

    public void notifyActivityFinished() {
        List<ILoginListener> listeners = KwaiAPIFactory.getLoginListeners();
        if (listeners != null && listeners.size() > 0) {
            // The Handler on the main looper makes listeners run on the UI thread, even though the
            // callers run on the background task. Each listener gets its own posted runnable, and
            // a null or empty list sends nothing.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1001, "activity is finish or is null");
                    }
                });
            }
        }
    }

    public void notifyAppNotInstalled() {
        List<ILoginListener> listeners = KwaiAPIFactory.getLoginListeners();
        if (listeners != null && listeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1003, "kwai app not install or not support");
                    }
                });
            }
        }
    }

    /**
     * Passes the server's code and message through unchanged; it is used for stand-alone login
     * failures.
     */
    private void notifyFailure(final int code, final String msg) {
        List<ILoginListener> listeners = KwaiAPIFactory.getLoginListeners();
        if (listeners != null && listeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, msg);
                    }
                });
            }
        }
    }

    public void setLoginType(KwaiLoginType loginType) {
        this.loginType = loginType;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }
}
