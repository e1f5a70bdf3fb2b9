package com.kwai.opensdk.pay;

/**
 * order must be non-null, since PayStarter reads its bizContent even on the not-logged-in path.
 */
public class PayParams {
    public String accessToken;
    public PayOrder order;
    public String userId;
}
