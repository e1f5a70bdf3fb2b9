/*
 * Builds the SDK's own analytics events and sends them through Report. reportEvent and reportTask
 * wrap a name and string map as a task LogData, and reportCustom sends a tag and content.
 * reportBuglyCrash turns a stored crash record into one event and clears it. reportPay posts a
 * purchase amount and currency to an ad endpoint over OkHttp and only logs the outcome.
 */
package com.kwai.opensdk.allin.internal.log;

import android.os.Bundle;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.model.LogData;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allin上报日志集中在这里
 */
public class SDKReport {

    public static void reportEvent(String event, Map<String, String> params) {
        reportTask(event, params, null);
    }

    public static void reportCustom(String tag, String content) {
        Report.report(LogData.newCustomBuilder(tag, content).build());
    }

    /**
     * Keys and values go through String.valueOf, so a null value is sent as the text null; a null
     * or empty map gives an empty Bundle.
     */
    public static void reportTask(String action, Map<String, String> params, String detail) {
        LogData.TaskBuilder builder = LogData.newTaskBuilder();
        Bundle bundle = new Bundle();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // The session id is sessionId followed by the current time in milliseconds, so two calls
        // within the same millisecond share it.
        builder.setAction(action).setParams(bundle)
                .setRealTime(true).setSessionId("sessionId" + System.currentTimeMillis())
                .setStatus(7).setOperationType(1).setType(1);
        // Detail is only set when non-empty.
        if (NoneUtil.isNotEmpty(detail)) {
            builder.setDetail(detail);
        }
        Report.report(builder.build());
    }

    public static void reportBuglyCrash() {
        String crashCallback = DataUtil.getChannelConfig("BUGLY_CRASH_CALLBACK");
        if (NoneUtil.isNotEmpty(crashCallback)) {
            Map<String, String> params = new HashMap<>();
            try {
                JSONObject localJson = new JSONObject(crashCallback);
                // Missing fields default to 0 for is_foreground and to an empty string for scenes
                // and type; if the text does not parse as a JSON object, the event is still sent
                // with no fields.
                params.put("is_foreground", localJson.optInt("is_foreground", 0) + "");
                params.put("scenes", localJson.optString("scenes"));
                params.put("type", localJson.optString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reportEvent("allin_sdk_crash_info", params);

            //避免后续重复收到异常回调上报，上报后清空
            DataUtil.putChannelConfig("BUGLY_CRASH_CALLBACK", "");
        }
    }

    /**
     * 上报游戏付费行为
     *
     * @param amount   付费金额
     * @param currency 币种
     */
    public static void reportPay(int amount, String currency) {
        // Nothing is sent unless identifier collection is enabled and an IMEI is present; otherwise
        // the method returns silently.
        if (!ConfigManager.isIdentifierCollectionEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(DataUtil.getImei())) {
            return;
        }
        Flog.verbose("reportPayBehavior", "imei:" + DataUtil.getImei());
        JSONObject params = new JSONObject();
        try {
            params.put("purchase_amount", amount);
            // currency + "" sends a null currency as the text null, and the game id is treated the
            // same way.
            params.put("purchase_currency", currency + "");
            params.put("game_id", AllInSDKClient.getGameId() + "");
            params.put("imei", DataUtil.getImei());
        } catch (JSONException e) {
            Flog.debug("pay_request", "params error");
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString());
        // The app id goes in the query string and the purchase data in the JSON body.
        String url = Constant.getAdPayUrl() + "?app_id=" + DataUtil.getKwaiAppId();
        Request.Builder builder = OkHttpManager.newRequestBuilder().post(body).url(url);
        // enqueue returns at once; the result arrives on an OkHttp callback and is only written to
        // the debug log.
        OkHttpManager.buildClient(null).newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Flog.debug("pay_request", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only on success; otherwise the response's own description is
                // logged, and the response is closed after logging.
                Flog.debug("pay_request", response.isSuccessful() ? response.body().string() : response.toString());
                response.close();
            }
        });
    }
}
