/*
 * Runs one gateway payment per launch. It checks the input, posts the order on a background thread
 * and handles the answer back on the UI thread. params is set in onCreate and read later by
 * buildOrderFields and onGatewayResponse, so the early return keeps both from running without an
 * order. Every path notifies the listeners and then calls finish().
 */
package com.kwai.opensdk.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.kwai.opensdk.common.ServerUrls;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayListenerManager;
import com.kwai.opensdk.pay.params.GatewayPayInputParams;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Gateway pay screen, started by PayStarter with the extra "gateway_input_params". It posts the
 * order to the billing service at PATH_GATEWAY_PAY and shows a spinner meanwhile. An answer
 * {"result":1,"provider":..,"pay_url":..} opens pay_url in GatewayH5PayActivity and tells the
 * PayListenerManager listeners onCallPayClientSuccess(provider, merchantId); anything else tells
 * them onPayFailure(code, msg, orderId), with code "-1000" when there is no readable answer and
 * the service's result otherwise. The screen then closes.
 */
public class GatewayPayActivity extends Activity {

    private static final String TAG = "GatewayPayActivity";

    public static final String PATH_GATEWAY_PAY = "/pay/gateway/order";

    private GatewayPayInputParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare spinner is the whole UI of this screen; no layout is inflated.
        setContentView(new ProgressBar(this));
        params = (GatewayPayInputParams) getIntent().getSerializableExtra("gateway_input_params");
        // A missing extra or order is reported as "-1001" before any request is made, because
        // buildOrderFields would otherwise dereference a null order.
        if (params == null || params.order == null) {
            notifyFailure("-1001", "no order", null);
            finish();
            return;
        }
        // AsyncTask.execute keeps the blocking postForm off the main thread. runOnUiThread then
        // moves the handling back, so that startActivity and the listener calls run on the UI
        // thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final String response = HttpUtil.postForm(ServerUrls.getBaseUrl() + PATH_GATEWAY_PAY,
                        buildOrderFields(), null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onGatewayResponse(response);
                    }
                });
            }
        });
    }

    private Map<String, String> buildOrderFields() {
        Map<String, String> fields = new HashMap<>();
        GatewayPayInputParams.GatewayPayOrder order = params.order;
        // Null fields are left out of the form entirely instead of being sent as the text "null".
        putIfNotNull(fields, "merchant_id", order.merchantId);
        putIfNotNull(fields, "biz_content", order.bizContent);
        // timestamp is a primitive long, so this field is always sent, as "0" when it was never
        // set.
        putIfNotNull(fields, "timestamp", String.valueOf(order.timestamp));
        putIfNotNull(fields, "version", order.version);
        putIfNotNull(fields, "format", order.format);
        putIfNotNull(fields, "sign", order.sign);
        putIfNotNull(fields, "user_id", params.userId);
        putIfNotNull(fields, "access_token", params.accessToken);
        return fields;
    }

    private static void putIfNotNull(Map<String, String> fields, String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    private void onGatewayResponse(String response) {
        // The order's bizContent is what listeners receive as orderId on both failure paths.
        String orderId = params.order.bizContent;
        JSONObject json = null;
        // An empty answer and an unparsable answer both leave json null, and both end as "-1000".
        if (!TextUtils.isEmpty(response)) {
            try {
                json = new JSONObject(response);
            } catch (Exception e) {
                LogUtil.e(TAG, "gateway response " + e.getMessage());
            }
        }
        if (json == null) {
            notifyFailure("-1000", "response is null", orderId);
        } else if (json.optInt("result") == 1 && !TextUtils.isEmpty(json.optString("pay_url"))) {
            Intent intent = new Intent(this, GatewayH5PayActivity.class);
            intent.putExtra("extra_url", json.optString("pay_url"));
            // 1001 switches the WebView container into its pay mode.
            intent.putExtra("extra_request_code", 1001);
            startActivity(intent);
            // Listeners hear of success as soon as the cashier page is started, not when the
            // payment completes.
            for (IPayListener listener : PayListenerManager.getListeners()) {
                listener.onCallPayClientSuccess(json.optString("provider"), params.order.merchantId);
            }
        } else {
            // optInt gives 0 and optString gives "" when a key is absent, so an answer of {}
            // becomes code "0" with an empty message.
            notifyFailure(String.valueOf(json.optInt("result")), json.optString("error_msg"), orderId);
        }
        // Reached on every path, so this spinner screen does not stay in the back stack under the
        // cashier page.
        finish();
    }

    private void notifyFailure(String code, String msg, String orderId) {
        for (IPayListener listener : PayListenerManager.getListeners()) {
            listener.onPayFailure(code, msg, orderId);
        }
    }
}
