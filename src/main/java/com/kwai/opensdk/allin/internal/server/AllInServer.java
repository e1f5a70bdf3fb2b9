/*
 * Turns login responses, logout, pay results and real-name results into SDK state changes,
 * analytics events and listener callbacks. Login first checks the network, then either uses the
 * supplied text as the server reply or posts it to the login endpoint on a background thread.
 * handleLoginResult then updates UserPlugin, reports the event, triggers push registration and
 * notifies listeners. User, pay and real-name listener callbacks go through ThreadUtil.runOnMain,
 * and each listener is looked up when the callback runs rather than when it is scheduled. A pay
 * error of 3023 hands off to real-name registration, and onRealNameResult later resumes or fails
 * the pending pay.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.SdkInnerConnectListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInServer {

    /**
     * Created eagerly with the class; the private constructor keeps this the only instance.
     */
    private static final AllInServer INSTANCE = new AllInServer();

    private AllInServer() {
    }

    public static AllInServer getInstance() {
        return INSTANCE;
    }

    /**
     * Same as loginWithListener with no inner connect listener, so the success path always goes on
     * to notify the user listener.
     */
    public void login(final String platform, final String userInfo, final boolean switchAccount) {
        loginWithListener(platform, userInfo, switchAccount, null);
    }

    /**
     * A null network type counts as offline and fails at once with 1000, without any request being
     * made. For platform "ks", userInfo is already the server-style reply, so it is passed as both
     * response and user info with no network call. Every other platform posts userInfo on
     * AsyncTask's executor.
     */
    public void loginWithListener(final String platform, final String userInfo, final boolean switchAccount, final SdkInnerConnectListener listener) {
        String networkType = NetworkUtil.getActiveNetworkTypeName(GlobalData.getApplication());

        if (networkType == null) {
            onLoginError(1000, "net error");
            return;
        }

        if ("ks".equals(platform)) {
            handleLoginResult(userInfo, userInfo, switchAccount, listener);
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> queryMap = new HashMap<String, String>();
                queryMap.put("platform", platform);
                queryMap.put("app_id", (String) GlobalData.getDeveloperConfig().get("kwai_app_id"));
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), userInfo);
                Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().post(requestBody).url(OkHttpManager.buildUrl(Constant.getLoginUrl(), queryMap));

                Response response = null;
                String responseStr = null;
                try {
                    // This is a blocking call, which is why it runs inside the background task. A
                    // non-2xx response is logged and closed, and an exception is logged; in both
                    // cases responseStr stays null and handleLoginResult turns that into error
                    // 2010.
                    response = OkHttpManager.buildClient(null).newCall(requestBuilder.build()).execute();
                    if (response != null && response.isSuccessful()) {
                        responseStr = response.body().string();
                    } else if (response != null) {
                        Flog.error("SERVER", "登录失败:" + response.code() + "  " + response.message());
                        response.close();
                    }
                } catch (Exception e) {
                    Flog.error("SERVER", e.getMessage());
                    Flog.logException(e);
                }
                handleLoginResult(responseStr, userInfo, switchAccount, listener);
            }
        });
    }

    /**
     * userInfo is parsed only to read loginByRefreshToken, which sets the report type to "2"
     * instead of "1". If userInfo is not valid JSON the type stays "1" and the login still
     * proceeds.
     */
    private void handleLoginResult(String responseStr, final String userInfo, final boolean switchAccount, SdkInnerConnectListener listener) {

        boolean refreshToken = false;
        try {
            JSONObject userInfoObject = new JSONObject(userInfo);
            refreshToken = userInfoObject.optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            Flog.error("SERVER", e.getMessage());
        }

        if (TextUtils.isEmpty(responseStr)) {
            onLoginError(2010, "result is null userInfo:" + userInfo);
        } else {
            int result;
            String errorMsg;
            AccountModel accountModel = null;
            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                // getInt and the getString calls below throw JSONException when a field is
                // missing. That happens before any account state is set, so the catch leaves all
                // state changes to onLoginError's 2008 path.
                result = jsonObject.getInt("result");
                errorMsg = jsonObject.isNull("error_msg") ? "" : jsonObject.getString("error_msg");
                if (result == 1) {
                    String game_id = jsonObject.getString("game_id");
                    String game_token = jsonObject.getString("game_token");
                    String token_sign = jsonObject.getString("token_sign");
                    // ts is optional and defaults to 0 when absent. token_sign is stored in the
                    // nickname slot, and the avatar slot holds the raw userInfo only while logging
                    // is enabled.
                    long ts = jsonObject.optLong("ts");
                    accountModel = new AccountModel();
                    accountModel.setUid(game_id);
                    accountModel.setToken(game_token);
                    accountModel.setNickName(token_sign);
                    if (Constant.logEnabled) accountModel.setAvatar(userInfo);
                    UserPlugin.getInstance().setAccountInfo(accountModel);
                    UserPlugin.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);

                    HashMap<String, String> report = new HashMap<>();
                    report.put("result", "1");
                    report.put("type", refreshToken ? "2" : "1");
                    SDKReport.reportEvent("allin_sdk_login", report);


                    TaskDispatchManager.dispatchPause();

                    // The inner listener hears of the login first, on the current thread rather
                    // than the main thread. If it then refuses canCallSuccessToCp, the method
                    // returns early and skips push registration, the log line and the user
                    // listener callback.
                    if (listener != null) {
                        listener.onLoginSuccess((String) GlobalData.getDeveloperConfig().get("kwai_app_id"), game_id, game_token, ts);
                    }

                    if (listener != null && !listener.canCallSuccessToCp()) {
                        return;
                    }

                } else {
                    // Any result other than 1 is reported as "2010", but the user listener still
                    // gets the server's own code and message. For example, result 0 with error_msg
                    // "bad token" reports "2010" and calls onLoginFailed(0, "bad token").
                    HashMap<String, String> report = new HashMap<>();
                    report.put("result", "2010");
                    report.put("type", refreshToken ? "2" : "1");
                    SDKReport.reportEvent("allin_sdk_login", report);

                    UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
                }

                // Runs after every parsed reply, success or failure, unless the inner listener
                // stopped the flow above. registerPush returns early when no game id is set.
                com.kwai.opensdk.allin.internal.push.PushImpl.registerPush();
                Flog.debug("登录", "登入结束，是否成功:" + (result == 1) + " 是否是切换帐号：" + switchAccount + " deviceId:" + DataUtil.getDeviceId());

                final int finalResult = result;
                final String finalErrorMsg = errorMsg;
                final AccountModel finalAccountModel = accountModel;
                // A non-null account means success: onAccountChanged is called for a
                // switch-account login, otherwise onLoginSuccess. A null account means failure and
                // calls onLoginFailed.
                ThreadUtil.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                        if (listener != null) {
                            Flog.debug("login", "call listener");
                            if (finalAccountModel != null) {
                                if (switchAccount) {
                                    listener.onAccountChanged(finalAccountModel);
                                } else {
                                    listener.onLoginSuccess(finalAccountModel);
                                }
                            } else {
                                listener.onLoginFailed(finalResult, finalErrorMsg);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                Flog.debug("SERVER", "json error:" + responseStr);
                Flog.logException(e);
                e.printStackTrace();
                onLoginError(2008, "Server result JSON error");
            }
        }
    }

    /**
     * Always resets the status to not logged in. Codes 2007 and 2009 are reported as result "100"
     * with "cancel by user", and every other code is reported as-is with its message. The listener
     * still receives the original code.
     */
    public void onLoginError(int error, String errorMsg) {
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);

        if (error == 2007 || error == 2009) {
            HashMap<String, String> report = new HashMap<>();
            report.put("result", "100");
            report.put("error_msg", "cancel by user");
            SDKReport.reportEvent("allin_sdk_login", report);
        } else {
            HashMap<String, String> report = new HashMap<>();
            report.put("result", String.valueOf(error));
            report.put("error_msg", errorMsg);
            SDKReport.reportEvent("allin_sdk_login", report);
        }

        final int finalError = error;
        final String finalErrorMsg = errorMsg;

        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onLoginFailed(finalError, finalErrorMsg);
                }
            }
        });
    }

    public void onLogout() {
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);

        HashMap<String, String> report = new HashMap<>();
        report.put("result", "1");
        SDKReport.reportEvent("allin_sdk_logout", report);

        // The account info is cleared only after the listener's onLogout has returned.
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onLogout();
                }
                UserPlugin.getInstance().clearAccountInfo();
            }
        });
    }


    /**
     * 3023 starts real-name registration instead of failing the pay, when the channel supports it.
     * The pending pay is kept so onRealNameResult can resume it. 3003 is reported as a user cancel.
     */
    public void onPayError(int error, String errorMsg) {

        // The report below runs synchronously on the calling thread. From a background thread the
        // posted callback therefore runs after the report; on the main thread, runOnMain runs it
        // inline and the callback comes first.
        final int finalError = error;
        final String finalMsg = errorMsg;

        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (3023 == finalError && UserPlugin.getInstance().isSupport("realNameRegister")) {
                    // The pending pay is not cleared on this path, and no pay callback is made.
                    // The 3023 event is still reported below with its own code.
                    UserPlugin.getInstance().startRealNameRegister((AllInRealNameListener) null);
                } else {
                    PayPlugin.getInstance().clearPendingPay();
                    AllInPayListener listener = PayPlugin.getInstance().getPayListener();
                    if (listener != null) {
                        listener.onPayFailed(finalError, finalMsg);
                    }
                }
            }
        });

        if (error == 3003) { // cancel by user.
            HashMap<String, String> report = new HashMap<>();
            report.put("result", "100");
            report.put("error_msg", "cancel by user");
            SDKReport.reportEvent("allin_sdk_pay", report);
        } else {
            HashMap<String, String> report = new HashMap<>();
            report.put("result", String.valueOf(error));
            report.put("error_msg", errorMsg);
            SDKReport.reportEvent("allin_sdk_pay", report);
        }
    }

    /**
     * A null model is replaced with an empty one, so the extension can always be attached. The
     * extension is set before toJson, so the report includes it. orderNo plays no part here.
     */
    public void onPaySuccess(String orderNo, String extension, PayResultModel payResultModel) {
        if (payResultModel == null) {
            payResultModel = new PayResultModel();
        }
        payResultModel.setExtension(extension);

        HashMap<String, String> report = new HashMap<>();
        report.put("result", "1");
        report.put("extension", payResultModel.toJson());
        SDKReport.reportEvent("allin_sdk_pay", report);

        final PayResultModel finalModel = payResultModel;
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = PayPlugin.getInstance().getPayListener();
                if (listener != null) {
                    listener.onPaySuccess(finalModel);
                }
            }
        });
    }


    /**
     * Only tells the user listener onLogout. Unlike onLogout, it leaves the login status and
     * account info unchanged and reports nothing.
     */
    public void notifyUserChanged() {
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (UserPlugin.getInstance().getUserListener() != null) {
                    UserPlugin.getInstance().getUserListener().onLogout();
                }
            }
        });
    }

    /**
     * Code 0 passes the message to onVerifyResult, and any other code goes to onVerifyFailed.
     */
    public void onRealNameError(int error, String errorMsg) {

        final int finalError = error;
        final String finalErrorMsg = errorMsg;

        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                if (listener != null) {
                    switch (finalError) {
                        case 0:
                            listener.onVerifyResult(finalErrorMsg);
                            break;
                        default:
                            listener.onVerifyFailed(finalError, finalErrorMsg);
                    }
                }
            }
        });
    }

    /**
     * A pending pay takes priority, and then the real-name listener is not called. Success resumes
     * the pay. Failure becomes pay error 3022, which clears the pending pay; for example, error 5
     * with message "x" gives onPayFailed(3022, "pay fail:x").
     */
    public void onRealNameResult(int error, String errorMsg) {
        if (PayPlugin.getInstance().hasPendingPay()) {
            if (error == 0) {
                PayPlugin.getInstance().resumePendingPay();
            } else {
                getInstance().onPayError(3022, "pay fail:" + errorMsg);
            }
        } else {
            final int finalError = error;
            final String finalErrorMsg = errorMsg;
            ThreadUtil.runOnMain(new Runnable() {
                @Override
                public void run() {
                    AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                    if (listener != null) {
                        switch (finalError) {
                            case 0:
                                listener.onVerified();
                                break;
                            default:
                                listener.onVerifyFailed(finalError, finalErrorMsg);
                        }
                    }
                }
            });
        }
    }
}
