/*
 * Payment callbacks: failure gives an error code and message, success a PayResultModel.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.PayResultModel;

public interface AllInPayListener {

    void onPayFailed(int errorCode, String errorMsg);

    void onPaySuccess(PayResultModel model);

}
