/*
 * Starts a gateway payment or reports that the user is not logged in. When isLogin is false, each
 * registered listener gets onPayFailure with the order's bizContent and no activity starts.
 * Otherwise the token, the user id and each order field are copied into a new
 * GatewayPayInputParams. These params are sent as the "gateway_input_params" extra to
 * GatewayPayActivity.
 */
package com.kwai.opensdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.pay.params.GatewayPayInputParams;

public class PayStarter {
    PayParams params;

    public PayStarter(PayParams params) {
        this.params = params;
    }


    public void startPay(boolean isLogin, Activity activity) {
        if (!isLogin) {
            if (PayListenerManager.getListeners() != null) {
                for (IPayListener listener : PayListenerManager.getListeners()) {
                    listener.onPayFailure("NOT LOGIN", "user not login", params.order.bizContent);
                }

            }
            return;
        }
        GatewayPayInputParams gatewayParams = new GatewayPayInputParams();
        gatewayParams.accessToken = params.accessToken;
        // Both flags are always sent as false from this path.
        gatewayParams.secondFlag = false;
        gatewayParams.firstFlag = false;
        gatewayParams.userId = params.userId;
        GatewayPayInputParams.GatewayPayOrder gatewayOrder = new GatewayPayInputParams.GatewayPayOrder();
        gatewayOrder.merchantId = params.order.merchantId;
        gatewayOrder.format = params.order.format;
        gatewayOrder.sign = params.order.sign;
        gatewayOrder.bizContent = params.order.bizContent;
        gatewayOrder.timestamp = params.order.timestamp;
        gatewayOrder.version = params.order.version;
        gatewayParams.order = gatewayOrder;
        Intent intent = new Intent(activity, GatewayPayActivity.class);
        intent.putExtra("gateway_input_params", gatewayParams);
        // Started with startActivity rather than for a result, so this activity gets no
        // onActivityResult for the payment.
        activity.startActivity(intent);
    }
}
