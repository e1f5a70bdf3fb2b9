/*
 * Callback contract for gateway payment outcomes. For each order, GatewayPayActivity calls one of
 * the two methods on every registered listener.
 */
package com.kwai.opensdk.pay;

/**
 * Pay results, held by PayListenerManager.
 */
public interface IPayListener {
    /**
     * The billing service accepted the order and the pay client of that provider was called.
     */
    void onCallPayClientSuccess(String provider, String merchantId);

    /**
     * orderId is null when no order reached the pay screen.
     */
    void onPayFailure(String code, String msg, String orderId);
}
