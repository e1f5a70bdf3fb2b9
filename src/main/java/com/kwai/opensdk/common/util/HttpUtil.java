/*
 * Minimal HTTP client that returns response bodies as strings. The public get, postForm and
 * postFormJson first hand the call to the host HttpProxy from GlobalConfig when one exists.
 * Otherwise they encode the parameters into a query string, a form body or a JSON object and pass
 * them to doRequest, which opens an HttpURLConnection, sends the request and reads the body.
 * Failures and non-200 statuses come back as null rather than as exceptions.
 */
package com.kwai.opensdk.common.util;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public final class HttpUtil {

    /**
     * Appends non-null params as URL-encoded name=value pairs, using & as the separator if the URL
     * already has a query. Example: "/p" with {a="1 2"} gives "/p?a=1+2"; an empty map, or one
     * whose values are all null, adds and then removes the separator and returns the URL
     * unchanged.
     */
    private static String buildUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        String split;
        if (url.contains("?")) {
            split = "&";
        } else {
            split = "?";
        }
        sb.append(split);
        String param;
        for (String name : params.keySet()) {
            param = params.get(name);
            if (param == null) {
                continue;
            }
            sb.append(name);
            sb.append("=");
            try {
                sb.append(URLEncoder.encode(param, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                LogUtil.error("NetUtil", ex.getMessage());
            }
            sb.append("&");
        }
        // Removes the trailing & after the last pair, or the lone separator when nothing was
        // added.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    /**
     * Sends a GET or POST request and returns the response body, or null on failure.
     */
    private static String doRequest(String reqUrl, Map<String, String> params, String body, boolean isGet, boolean isForm, Map<String, String> headers) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            reqUrl = buildUrl(reqUrl, params);
            connection = (HttpURLConnection) new URL(reqUrl).openConnection();
            // Read timeout 5 s, connect timeout 10 s.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(10000);
            // Caller headers are set first, so on POST any Content-Type among them is replaced by
            // the one chosen below.
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            if (!isGet) {
                String contentType;
                if (isForm) {
                    contentType = "application/x-www-form-urlencoded; charset=utf-8";
                } else {
                    contentType = "application/json; charset=utf-8";
                }
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // getBytes uses the platform default charset, which on Android is UTF-8, matching
                // the declared content type. A null body is sent empty.
                if (body != null) {
                    out.write(body.getBytes());
                }
                out.flush();
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            // getResponseCode sends the request. Only 200 yields a body; other success codes such
            // as 201 or 204 return null, just like errors.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer result = new StringBuffer();
                String line = "";
                // readLine strips line breaks, so a multi-line body comes back joined without
                // them, decoded with the default charset.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            }

            return null;
        } catch (MalformedURLException e) {
            LogUtil.error("NetUtil", e.getMessage());
        } catch (IOException e) {
            LogUtil.error("NetUtil", e.getMessage());
        } catch (Exception e) {
            LogUtil.error("NetUtil", e.getMessage());
        } catch (Throwable e) {
            LogUtil.error("NetUtil", e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    LogUtil.error("NetUtil", ex.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The host proxy, when present, receives the raw params and headers, and its result is
     * returned as is.
     */
    public static String get(String url, Map<String, String> mapParam, Map<String, String> headers) {
        if (GlobalConfig.getHttpProxy() != null) {
            return GlobalConfig.getHttpProxy().get(url, mapParam, headers);
        }
        return doRequest(url, mapParam, null, true, false, headers);
    }

    /**
     * A null map gives a null body, which doRequest sends empty. Null values are skipped, so {a=1,
     * b=null} gives a=1.
     */
    private static String buildFormBody(Map<String, String> mapParams) {
        if (mapParams == null) {
            return null;
        }
        StringBuilder params = new StringBuilder();
        String value;
        for (String name : mapParams.keySet()) {
            value = mapParams.get(name);
            if (value == null) {
                continue;
            }
            params.append(name);
            params.append("=");
            try {
                params.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                LogUtil.error("NetUtil", ex.getMessage());
            }
            params.append("&");
        }
        if (params.length() > 0) {
            params.deleteCharAt(params.length() - 1);
        }
        return params.toString();
    }

    /**
     * Posts as application/x-www-form-urlencoded; the proxy path calls the interface's postFrom
     * method.
     */
    public static String postForm(String url, Map<String, String> mapParams, Map<String, String> headers) {
        if (GlobalConfig.getHttpProxy() != null) {
            return GlobalConfig.getHttpProxy().postFrom(url, mapParams, headers);
        }
        String body = buildFormBody(mapParams);
        return doRequest(url, null, body, false, true, headers);
    }

    /**
     * A null or empty map gives null. Null values are skipped, so {a=1, b=null} gives {"a":"1"},
     * and a map of only nulls gives {}.
     */
    private static String buildJsonBody(Map<String, String> mapParams) {
        if (mapParams == null || mapParams.size() == 0) {
            return null;
        }
        JSONObject jobj = new JSONObject();
        try {
            for (String name : mapParams.keySet()) {
                if (mapParams.get(name) == null) {
                    continue;
                }
                jobj.put(name, mapParams.get(name));
            }
        } catch (Exception e) {
        }
        return jobj.toString();
    }

    /**
     * Sends the map as a JSON object with Content-Type application/json, or hands it to the
     * proxy's postFormJSON.
     */
    public static String postFormJson(String url, Map<String, String> mapParams, Map<String, String> headers) {
        if (GlobalConfig.getHttpProxy() != null) {
            return GlobalConfig.getHttpProxy().postFormJSON(url, mapParams, headers);
        }
        String body = buildJsonBody(mapParams);
        return doRequest(url, null, body, false, false, headers);
    }
}
