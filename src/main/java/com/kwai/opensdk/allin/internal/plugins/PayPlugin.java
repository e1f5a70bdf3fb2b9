/*
 * Routes in-game payment requests to the pay plugin from the plugin manager, falling back to the
 * default implementation when the developer config is empty. pay checks support and then either
 * passes server-supplied order info straight to payByServer, or first places an order over HTTP in
 * createClientOrder and passes the parsed response on. payByServer unwraps the order JSON, stores
 * out_trade_no as the order id and calls the plugin's pay on the main thread. After pay has
 * started, failures go to AllInServer's onPayError, not to the listener. A model rejected with
 * code 119 is held in a static slot for resumePendingPay.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.DefaultImpl;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.view.LoadView;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin implements IPlugins {
    /**
     * Eager singleton; the constructor is private, so getInstance is the only way to reach it.
     */
    private static PayPlugin instance = new PayPlugin();
    /**
     * 当前支付插件
     */
    protected IPay payPlugin;
    /**
     * Each pay call overwrites this, so getPayListener returns the listener of the latest call.
     */
    private AllInPayListener payListener;
    /**
     * Marks that the plugin lookup has run; it is not repeated even when it found nothing.
     */
    protected boolean initialized;
    /**
     * A single slot: a later code 119 replaces an earlier stored model.
     */
    private static PayModel pendingPayModel;//暂存的支付对象

    private PayPlugin() {

    }


    public static PayPlugin getInstance() {
        return instance;
    }

    /**
     * Initialises on first use; an empty method name returns true whenever a plugin exists, and
     * any other name is delegated to the plugin's isMethodSupport.
     */
    public boolean isSupport(String method) {
        if (!initialized) {
            init();
        }
        if (payPlugin == null) {
            Flog.verbose("PAY", " isSupport :" + method + " false ,pay is null");
            return false;
        }
        if ("".equals(method)) {
            //method为空 则不管是否支持方法都返回true
            return true;
        } else {
            if (!"".equals(method)) {
                if (payPlugin.isMethodSupport(method)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * The lookup runs once, but the fallback check runs on every call, so DefaultImpl can still be
     * assigned on a later call while payPlugin is null.
     */
    public void init() {
        if (!initialized) {
            payPlugin = PluginsManager.getInstance().getPlugin(IPay.class);
            initialized = true;
        }

        // 当初始化后没有找到对应的实现类时使用，直接返回默认的支付类
        if (payPlugin == null) {
            if (DefaultImpl.getInstance().isDeveloperConfigEmpty()) {
                payPlugin = DefaultImpl.getInstance();
            }
        }

    }


    /**
     * The listener is stored first so it is kept even when the call then fails. A null model or an
     * unsupported plugin gets 1004, and a rejected model gets 3004.
     */
    public void pay(final PayModel payModel, AllInPayListener listener) {
        payListener = listener;
        Flog.debug("PAY", "调用支付");
        Flog.logPay("START", null);
        // isSupport also triggers the lazy init, so pay works without an earlier init call.
        if (payModel != null && isSupport("pay")) {
            if (!checkPayModel(payModel)) {
                if (listener != null) {
                    listener.onPayFailed(3004,
                            "errorParams:" + payModel.getErrorMsg());
                }
                return;
            }
            // A non-empty server info means the order already exists, so the client order request
            // is skipped; the start event records which path was taken.
            if (!TextUtils.isEmpty(payModel.getServerInfo())) {
                Flog.debug("PAY", "ServerInfo!=null，调用渠道支付");
                Map<String, String> map = new HashMap<>();
                map.put("pay_model", "server");
                SDKReport.reportEvent("allin_sdk_pay_start", map);
                payByServer(payModel);
            } else {
                Flog.debug("PAY", "融合SDK下单");
                Map<String, String> map = new HashMap<>();
                map.put("pay_model", "client");
                SDKReport.reportEvent("allin_sdk_pay_start", map);
                createClientOrder(payModel);
            }
        } else {
            if (listener != null) {
                listener.onPayFailed(1004, "This method does not support");
            }
        }

    }

    // 融合SDK下单
    private void createClientOrder(final PayModel payModel) {
        //检查网络
        if (!NetworkUtil.isConnected(GlobalData.getApplication())) {
            // Fails with 1000 before any request is built when there is no connection.
            AllInServer.getInstance().onPayError(1000, "net error");
            return;
        }
        //检查当前Activity是否为null
        Activity activity = ActivityLifeCycleManager.getInstance().getTopActivity();
        // The top activity is needed to show the loading view; without one the call fails with
        // 1005.
        if (activity == null) {
            AllInServer.getInstance().onPayError(1005, "Activity is null");
            return;
        }
        // Both values come from UserPlugin's account info; they are null before login and empty
        // after clearAccountInfo, and TextUtils.isEmpty treats both as missing.
        final String gameId = UserPlugin.getInstance().getGameId();
        final String accountToken = UserPlugin.getInstance().getAccountToken();
        //检查用户信息
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(accountToken)) {
            AllInServer.getInstance().onPayError(3016, "user info is null");
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("app_id", payModel.getAppId());
        params.put("channel_id", payModel.getChannel());
        params.put("role_id", payModel.getRoleId());
        params.put("role_name", payModel.getRoleName());
        params.put("role_level", payModel.getRoleLevel());
        params.put("server_id", payModel.getServerId());
        params.put("server_name", payModel.getServerName());
        params.put("product_id", payModel.getProductId());
        params.put("product_name", payModel.getProductName());
        params.put("product_desc", payModel.getProductDesc());
        params.put("money", "" + payModel.getPrice());
        params.put("currency_type", payModel.getCoinName());
        params.put("notify_url", payModel.getPayNotifyUrl());
        params.put("user_ip", payModel.getUserIp());
        params.put("extension", payModel.getExtension());
        params.put("game_id", gameId);
        // The sign field takes the model's uid value as is.
        params.put("sign", payModel.getUid());
        // Optional fields are added only when non-empty, and they are not among requiredParamKeys.
        if (!TextUtils.isEmpty(payModel.getOrderId())) {
            params.put("third_party_trade_no", payModel.getOrderId());
        }
        if (!TextUtils.isEmpty(payModel.getPointId())) {
            params.put("point_id", payModel.getPointId());
        }
        if (!TextUtils.isEmpty(payModel.getPointCount())) {
            params.put("point_count", payModel.getPointCount());
        }
        // checkParams has already reported 3004 with the missing keys, so this only stops.
        if (!checkParams(params)) {
            return;
        }
        // Shown before the request and dismissed in onFailure and at the end of onResponse.
        final LoadView loadView = LoadView.show(activity, false);
        SDKReport.reportPay(payModel.getPrice(), payModel.getCoinName());
        // Every value is non-empty here, because required keys passed checkParams and optional
        // keys were added only when present. HashMap order decides the field order.
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> pair : params.entrySet()) {
            formBuilder.add(pair.getKey(), pair.getValue());
        }
        // The app_id query value comes from the config key kwai_app_id, defaulting to an empty
        // string.
        Request request = OkHttpManager
                .newRequestBuilder()
                .post(formBuilder.build())
                .url(Constant.getAllinOrderUrl() + "app_id=" + GlobalData.getConfigValue("kwai_app_id", ""))
                .build();
        OkHttpClient client = OkHttpManager.buildClient(null);
        final Call call = client.newCall(request);
        // The request runs asynchronously, so createClientOrder returns at once and every later
        // outcome arrives through these callbacks.
        call.enqueue(new OkHttpManager.OkHttpCallBack("AllInPay", new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                AllInServer.getInstance().onPayError(3009, "server order error=>" + e.getMessage());
                loadView.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read as a string once; this consumes and closes it.
                    String result = response.body().string();
                    if (TextUtils.isEmpty(result)) {
                        AllInServer.getInstance().onPayError(3009, "server order error");
                        loadView.dismiss();
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Two response shapes are accepted: a bare order object with neither code
                        // nor message, or an envelope. For example, {"code":1,"data":"{...}"}
                        // passes data on, while {"message":"x"} with no code becomes code 3002.
                        if (jsonObject.isNull("code") && jsonObject.isNull("message")) {
                            // 没有code和message时整个返回内容即为下单信息
                            payModel.setServerInfo(result);
                            payByServer(payModel);
                        } else {
                            // A missing code defaults to 3002, so an envelope counts as success
                            // only with code 1 and non-empty data.
                            int code = jsonObject.isNull("code") ? 3002 : jsonObject.getInt("code");
                            String data = jsonObject.isNull("data") ? "" : jsonObject.getString("data");
                            if (code == 1 && !data.equals("")) {
                                payModel.setServerInfo(data);
                                payByServer(payModel);
                            } else {
                                // When the server gives no message, the whole raw body becomes the
                                // error message.
                                String message = jsonObject.isNull("message") ? result : jsonObject.getString("message");
                                // 119 stores the model in pendingPayModel so resumePendingPay can
                                // place the same order again. Without real-name support the caller
                                // sees 3023 with the server message.
                                if (119 == code) {
                                    Flog.verbose("pay", "用户未完成实名认证，调起实名认证界面");
                                    pendingPayModel = payModel;
                                    AllInServer.getInstance().onPayError(3023, message);
                                } else {
                                    // Other codes are reported with the model's string form and
                                    // the raw body, then passed to onPayError unchanged.
                                    String paramsStr = payModel.toString();
                                    Flog.verbose("pay", "pay:fail" + code + " \n params:" + paramsStr);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("params", paramsStr);
                                    map.put("result", result);
                                    SDKReport.reportEvent("allin_sdk_pay_fail", map);
                                    AllInServer.getInstance().onPayError(code, message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Flog.logException(e);
                        AllInServer.getInstance().onPayError(3013, "server order json error");
                    }

                } else {
                    // For a non-2xx status the body is never read, so the response is closed
                    // explicitly.
                    AllInServer.getInstance().onPayError(3009, "server order error=>" + response.code() + " " + response.message());
                    response.close();
                }
                loadView.dismiss();
            }
        }));
    }

    /**
     * 检查融合SDK下单参数
     */
    private boolean checkParams(HashMap<String, String> queryMap) {
        // Checks every required key rather than stopping at the first gap. For example, an empty
        // role_name with money "0" gives "params lose:role_name money ".
        boolean containEmpty = false;
        StringBuilder loseParams = new StringBuilder();
        for (String param : requiredParamKeys) {
            if (TextUtils.isEmpty(queryMap.get(param))) {
                containEmpty = true;
                loseParams.append(param).append(" ");
            } else if (param.equals("money")) {
                // money is parsed with Integer.valueOf, and zero counts as missing.
                if (Integer.valueOf(queryMap.get(param)) == 0) {
                    containEmpty = true;
                    loseParams.append(param).append(" ");
                }
            }
        }
        if (containEmpty) {
            String errorMessage = "params lose:" + loseParams.toString();
            AllInServer.getInstance().onPayError(3004, errorMessage);
            Flog.debug("pay", errorMessage);
        }
        return !containEmpty;
    }

    private boolean checkPayModel(PayModel payModel) {
        return true;
    }


    /**
     * The 16 keys checked by checkParams. sign and the optional trade, point id and point count
     * fields are not among them.
     */
    public static final String[] requiredParamKeys = {"app_id", "channel_id", "game_id", "role_id",
            "role_name", "role_level", "server_id", "server_name", "product_id", "product_name",
            "product_desc", "money", "currency_type", "notify_url", "user_ip", "extension"};


    //调起渠道支付
    private void payByServer(final PayModel payModel) {

        // Server info is logged only when logging is enabled.
        if (Constant.logEnabled) {
            Flog.debug("PAY", "调起渠道支付:" + payModel.getServerInfo());
        }
        try {
            // If the server info has a non-empty data field, that string replaces it, so enveloped
            // and bare forms both end as the inner order object. optString returns "" when data is
            // absent.
            JSONObject jsonObject = new JSONObject(payModel.getServerInfo());
            String dataJson = jsonObject.optString("data");
            if (NoneUtil.isNotEmpty(dataJson)) {
                payModel.setServerInfo(jsonObject.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AllInServer.getInstance().onPayError(3013, e.getMessage());
            return;
        }
        try {
            // biz_content must be a string that is itself JSON. A missing key throws and gives
            // 3013, and an empty one gives 3013 with the server info as the message.
            String bizContent = new JSONObject(payModel.getServerInfo()).getString("biz_content");
            if (!NoneUtil.isNotEmpty(bizContent)) {
                AllInServer.getInstance().onPayError(3013, payModel.getServerInfo());
                return;
            }
            // optString stores an empty order id when out_trade_no is absent, and payment still
            // goes ahead.
            payModel.setOrderId(new JSONObject(bizContent).optString("out_trade_no"));
        } catch (JSONException e) {
            e.printStackTrace();
            AllInServer.getInstance().onPayError(3013, e.getMessage());
            return;
        }

        // The plugin's pay always runs on the main thread, whichever thread the order came back
        // on.
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                Flog.debug("PAY", "start");
                payPlugin.pay(payModel);
            }
        });
    }

    /**
     * Places a new order with the stored model, once: the model is cleared first, and only another
     * code 119 stores it again.
     */
    public void resumePendingPay() {
        if (pendingPayModel != null) {
            PayModel model = pendingPayModel;
            pendingPayModel = null;
            createClientOrder(model);
        }
    }

    public AllInPayListener getPayListener() {
        return payListener;
    }

    public boolean hasPendingPay() {
        return pendingPayModel != null;
    }

    /**
     * After this, resumePendingPay does nothing and hasPendingPay returns false until another code
     * 119.
     */
    public void clearPendingPay() {
        pendingPayModel = null;
    }
}
