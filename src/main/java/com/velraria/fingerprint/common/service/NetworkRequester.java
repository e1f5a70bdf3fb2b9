/*
 * Singleton that sends one fingerprint request per call. init must run before requestDfp, because
 * the package name is read from appContext; otherwise the null context is caught and reported as
 * -2. The flow is: gather the features, build and serialise the request through DfpUtils, encrypt,
 * Base64-encode and sign it, post it, then map the answer to onSuccess or onFailure.
 */
package com.velraria.fingerprint.common.service;

import android.content.Context;

import com.velraria.fingerprint.DeviceInfo;
import com.velraria.fingerprint.DfpUtils;
import com.velraria.fingerprint.common.Logger;
import com.velraria.fingerprint.common.SysInfoProvider;
import com.velraria.fingerprint.common.data.config.AppKeyHolder;
import com.velraria.fingerprint.common.data.system.SystemInfo;
import com.velraria.fingerprint.common.service.network.RequestCallback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests the DFP value from the fingerprint server.
 * <p>
 * Wire format: one HTTP POST of plain JSON (Content-Type application/json; charset=utf-8) to DFP_URL.
 * <pre>
 * request:  {"app_key": the app key (AppKeyHolder),
 *            "package": the app's package name,
 *            "first":   true on the first request of this install,
 *            "data":    DfpUtils.base64Encode(DfpUtils.encrypt(UTF-8 bytes of the DeviceParams JSON
 *                       {"value1": .., .., "value86": ..})),
 *            "sign":    DfpUtils.signSha1(data)}
 * response: HTTP 200 with {"result": 1, "dfp": "DFP..."} (the dfp is 64 characters, starting with "DFP"),
 *           or {"result": code other than 1, "error_msg": ".."} when the server refuses the request.
 * </pre>
 * A non-200 status is passed on as onFailure(status, body); an I/O error as onFailure(-3, message).
 * When the Java system property allin.server.url is set (e.g. http://127.0.0.1:PORT), the request is
 * sent to that scheme, host and port, keeping the path and query of DFP_URL.
 */
public class NetworkRequester {
    private static final String DFP_URL = "https://dfp.example/api/v1/dfp";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set only by init. Keeping the application context means no Activity is held by the
     * singleton.
     */
    private Context appContext;

    private NetworkRequester() {
    }

    public static NetworkRequester getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM's class initialisation creates the instance once, on the first
     * getInstance, even when several threads call it.
     */
    private static class SingletonHolder {
        private static final NetworkRequester INSTANCE = new NetworkRequester();
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Collects the device features, sends them and hands the answer to the callback.
     * Runs on the calling thread.
     */
    public void requestDfp(int timeoutMs, RequestCallback cb, boolean isFirstRequest) {
        // Everything runs synchronously, and execute blocks for up to timeoutMs, so call this off
        // the main thread.
        try {
            //  features without a collector are sent empty
            Map<String, String> features = new HashMap<String, String>();
            // Only these nine keys are filled here, and any of their values may be null.
            features.put("k6", DeviceInfo.getK6Feature());
            features.put("k8", SystemInfo.getK8Feature());
            features.put("k16", SystemInfo.getK16Feature());
            features.put("k19", SystemInfo.getK19Feature());
            features.put("k23", SystemInfo.getK23Feature());
            features.put("k27", SystemInfo.getK27Feature());
            features.put("k29", DeviceInfo.getK29Feature());
            features.put("k36", SysInfoProvider.getK36Feature());
            features.put("k40", SystemInfo.getK40Feature());
            String params = DfpUtils.buildRequest(features).build().toJson().toString();

            // The JSON is encrypted and then Base64-encoded. The sign is computed over that Base64
            // text, so it covers exactly the string sent as data.
            String data = DfpUtils.base64Encode(DfpUtils.encrypt(params.getBytes("utf-8")));
            JSONObject body = new JSONObject();
            body.put("app_key", AppKeyHolder.getInstance().getAppKey());
            body.put("package", appContext.getPackageName());
            body.put("first", isFirstRequest);
            body.put("data", data);
            body.put("sign", DfpUtils.signSha1(data));

            // A new client is built for each call. callTimeout bounds the whole exchange; for
            // example, 5000 gives up after 5 s with an IOException, which is reported as -3.
            OkHttpClient client = new OkHttpClient.Builder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(serverUrl())
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            try {
                // The body is read before the status check, so the error body can be passed on
                // with a non-200 code.
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    cb.onFailure(response.code(), text);
                    return;
                }
                // A 200 body that is not JSON throws JSONException, which the Throwable handler
                // reports as -2 with its stack trace.
                JSONObject result = new JSONObject(text);
                if (result.optInt("result") == 1) {
                    cb.onSuccess(result.optString("dfp"));
                } else {
                    // An absent result is reported as 0, and an absent error_msg as "".
                    cb.onFailure(result.optInt("result"), result.optString("error_msg"));
                }
            } finally {
                // Runs on the early return as well, so the connection is released on every path.
                response.close();
            }
        } catch (IOException e) {
            // IOException is caught before Throwable, so network failures such as a timeout or a
            // refused connection get -3 with the exception text.
            Logger.logError(e);
            cb.onFailure(-3, "Request Failed " + e);
        } catch (Throwable t) {
            // Any other failure, including a malformed override URL or a null appContext, gets -2
            // with the stack trace as its message.
            Logger.logError(t);
            cb.onFailure(-2, ProcessUtils.getStackTraceString(t));
        }
    }

    /**
     * @return DFP_URL, or its path and query on the server named by allin.server.url
     */
    private static HttpUrl serverUrl() {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL; that surfaces through
        // requestDfp as -2.
        HttpUrl url = HttpUrl.get(DFP_URL);
        String server = System.getProperty("allin.server.url");
        if (server != null && server.length() > 0) {
            HttpUrl target = HttpUrl.get(server);
            url = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        }
        return url;
    }
}
