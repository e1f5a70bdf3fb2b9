/*
 * Plain serializable carrier with public fields and no validation of its own. GatewayPayActivity
 * requires only a non-null order, and its form uses accessToken, userId and the order fields. The
 * two flags are not part of that form.
 */
package com.kwai.opensdk.pay.params;

import java.io.Serializable;

/**
 * Input of GatewayPayActivity, passed as the Serializable extra "gateway_input_params". PayStarter
 * copies the fields from PayParams and PayOrder.
 */
public class GatewayPayInputParams implements Serializable {
    public String accessToken;
    public String userId;
    public boolean firstFlag;
    public boolean secondFlag;
    public GatewayPayOrder order;

    public static class GatewayPayOrder implements Serializable {
        public String merchantId;
        public String format;
        public String sign;
        public String bizContent;
        /**
         * Sent as its decimal string, and never left out of the form.
         */
        public long timestamp;
        public String version;
    }
}
