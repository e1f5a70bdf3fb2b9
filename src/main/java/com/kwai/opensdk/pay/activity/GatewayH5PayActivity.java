package com.kwai.opensdk.pay.activity;

import com.kwai.opensdk.common.KwaiWebViewActivity;

/**
 * The gateway's H5 cashier: the WebView container in its pay mode (extra_request_code 1001), so
 * wallet links go to the system and reaching the checkout host closes the page.
 */
public class GatewayH5PayActivity extends KwaiWebViewActivity {
}
