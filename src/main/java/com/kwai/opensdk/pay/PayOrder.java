/*
 * Serializable holder for the signed order fields that PayStarter copies into the gateway order.
 */
package com.kwai.opensdk.pay;

import java.io.Serializable;

public class PayOrder implements Serializable {
    public String merchantId;
    public String format;
    public String sign;
    public String bizContent;
    public long timestamp;
    public String version;
}
