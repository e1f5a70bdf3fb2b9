package com.kwai.opensdk.pay;

import java.io.Serializable;

public class PayOrder implements Serializable {
    public String merchantId;
    public String notifyUrl;
    public String sign;
    public String orderId;
    /**
     * Copied unchanged into the gateway order. No unit or conversion is applied here.
     */
    public long amount;
    public String productName;
}
