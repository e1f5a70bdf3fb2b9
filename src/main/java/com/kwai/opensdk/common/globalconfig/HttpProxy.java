/*
 * Host-provided HTTP transport: HttpUtil passes it the URL, parameters and headers unchanged and
 * returns its string result as the response body.
 */
package com.kwai.opensdk.common.globalconfig;

import java.util.Map;

public interface HttpProxy {
    String get(String url, Map<String, String> params, Map<String, String> headers);

    String postFrom(String url, Map<String, String> mapParams, Map<String, String> headers);

    String postFormJSON(String url, Map<String, String> mapParams, Map<String, String> headers);
}
