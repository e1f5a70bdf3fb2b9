/*
 * Builds the SDK's OkHttp clients and requests. buildClient gives a fresh client for each call.
 * Its interceptor can redirect every request to the host named by the allin.server.url system
 * property, and its cookie jar attaches game cookies built on the fly. newRequestBuilder and the
 * HttpProxyImpl helpers stamp each request with the common device headers from buildCommonHeaders.
 * HttpProxyImpl runs blocking GET, JSON and form requests that return the body text or null, while
 * OkHttpCallBack wraps asynchronous callbacks with logging and ProgressRequestBody turns body
 * writes into UploadListener progress events.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.monitor.CostMonitorInterceptor;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OkHttpManager {

	/**
	 * Setting: when the Java system property allin.server.url is set (e.g. http://127.0.0.1:8080),
	 * every request goes to that scheme, host and port, with its path and query kept.
	 */
	public static final String SERVER_URL_PROPERTY = "allin.server.url";

	/**
	 * Each call makes a new client, so the cookie map is fixed for that client's lifetime; the
	 * connect timeout is 10 seconds and the other timeouts keep OkHttp's defaults.
	 */
	public static OkHttpClient buildClient(final Map<String, String> cookieValues) {
		return new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request request = chain.request();
						// The property is read on every request, so changing it takes effect at
						// once. When it is unset or is not a valid http or https URL, parse
						// returns null and the request goes out unchanged.
						HttpUrl server = HttpUrl.parse(System.getProperty(SERVER_URL_PROPERTY, ""));
						if (server != null) {
							request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme())
									.host(server.host()).port(server.port()).build()).build();
						}
						return chain.proceed(request);
					}
				})
				.cookieJar(new CookieJar() {
					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						List<Cookie> cookies = new ArrayList<>();
						if (cookieValues != null) {
							for (Map.Entry<String, String> entry : cookieValues.entrySet()) {
								cookies.add(new Cookie.Builder().domain(url.host()).name(entry.getKey()).value(entry.getValue()).build());
							}
						}
						if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
							if (cookieValues == null || cookieValues.get("game_token") == null) {
								cookies.add(new Cookie.Builder().domain(url.host()).name("game_token").value(UserPlugin.getInstance().getAccountToken()).build());
							}
							if (cookieValues == null || cookieValues.get("game_id") == null) {
								cookies.add(new Cookie.Builder().domain(url.host()).name("game_id").value(AllInSDKClient.getGameId()).build());
							}
						}
						return cookies;
					}

					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
					}
				})
				.addNetworkInterceptor(new CostMonitorInterceptor())
				.build();
	}

	public static Request.Builder newRequestBuilder() {
		return withHeaders(buildCommonHeaders());
	}

	/**
	 * Null header values become empty strings because Request.Builder.addHeader rejects null
	 * values. A null or empty map yields a builder with no headers.
	 */
	private static Request.Builder withHeaders(Map<String, String> headers) {
		Request.Builder builder = new Request.Builder();
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.addHeader(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
			}
		}
		return builder;
	}

	/**
	 * Only values are URL-encoded, as UTF-8; keys are appended as given, and entries with null
	 * values are skipped. The trailing separator is removed at the end, so "u?x=1" with {a: "b c"}
	 * gives "u?x=1&a=b+c". An empty map, or one whose values are all null, gives back baseUrl
	 * itself, because the lone "?" or "&" is deleted.
	 */
	public static String buildUrl(String baseUrl, Map<String, String> params) {
		if (params == null) {
			return baseUrl;
		}
		StringBuilder builder = new StringBuilder(baseUrl);
		if (baseUrl.contains("?")) {
			builder.append("&");
		} else {
			builder.append("?");
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			builder.append(entry.getKey());
			builder.append("=");
			try {
				builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Flog.error("NetUtil",  e.getMessage());
			}
			builder.append("&");
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}


	/**
	 * Builds a new map on each call, so callers can add to it freely. kanas-device-id and gid are
	 * present only when their values are non-empty, and the version array's first entry is sent as
	 * app-version and its second as app-version-code.
	 */
	public static Map<String, String> buildCommonHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("device-id", DataUtil.getDeviceId());
		if (!TextUtils.isEmpty(DataUtil.getKanasDeviceId())) {
			headers.put("kanas-device-id", DataUtil.getKanasDeviceId());
		}
		headers.put("os", "android");
		headers.put("os-version", DataUtil.getOsVersion());
		// The model name is URL-encoded so the header value stays ASCII, which OkHttp requires of
		// header values.
		headers.put("device-model", URLEncoder.encode(DataUtil.getDeviceModel()));
		headers.put("network-type", NetworkUtil.getActiveNetworkTypeName(GlobalData.getApplication()));
		headers.put("sdk-version", DataUtil.getSdkVersion());
		headers.put("app-version", DataUtil.getVersionInfo()[0]);
		headers.put("app-version-code", DataUtil.getVersionInfo()[1]);
		headers.put("package", DataUtil.getPackageName());
		headers.put("channel", AllInSDKClient.getChannel());

		headers.put("user-agent", "game-cloud-sdk");
		if (!TextUtils.isEmpty(DataUtil.getCustomInfo())) {
			headers.put("gid", DataUtil.getCustomInfo());
		}
		headers.put("distribution-channels", GlobalData.getAppMarket());
		return headers;
	}

	/**
	 * Synchronous helpers: each builds a new client without explicit cookies and blocks on
	 * execute, so on Android they must run off the main thread. Caller headers are put after the
	 * common ones and replace any that share a name. A 2xx response returns its body text; a
	 * non-2xx status or any exception returns null after logging.
	 */
	public static class HttpProxyImpl {

		public static String get(String url, Map<String, String> params, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			String requestUrl = buildUrl(url, params);
			Request request = withHeaders(commonHeaders).get().url(requestUrl).build();
			try {
				Response response = buildClient(null).newCall(request).execute();
				if (response != null && response.isSuccessful()) {
					return response.body().string();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.code());
					response.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			Flog.error("OkHttpManager", "请求失败get:" + url);
			return null;
		}

		public static String postJson(String url, Map<String, String> params, String jsonParams, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			url = buildUrl(url, params);
			MediaType type = MediaType.parse("application/json");
			// params go only into the query string here; the body is jsonParams as given.
			RequestBody requestBody = RequestBody.create(type, jsonParams);
			Request request = withHeaders(commonHeaders).post(requestBody).url(url).build();
			try {
				Response response = buildClient(null).newCall(request).execute();
				if (response != null && response.isSuccessful()) {
					return response.body().string();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.code());
					response.close();
				}

			} catch (Exception e) {
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			return null;
		}

		public static String postForm(String url, Map<String, String> params, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			// Params are sent as a form body, not in the URL.
			FormBody.Builder requestBuilder = new FormBody.Builder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					requestBuilder.add(entry.getKey(), entry.getValue());
				}
			}
			Request request = withHeaders(commonHeaders).post(requestBuilder.build()).url(url).build();
			try {
				Response response = buildClient(null).newCall(request).execute();
				if (response != null && response.isSuccessful()) {
					return response.body().string();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.code());
					response.close();
				}
			} catch (Exception e) {
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			Flog.error("OkHttpManager", "请求失败:" + url);
			return null;
		}

		/**
		 * 数据类型为json——map .带请求参数
		 */
		public static String postJsonMap(String url, Map<String, String> params, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			// params are used twice, encoded into the query string and serialized by toJson as the
			// body, so {a: "1"} yields url?a=1 with the body {"a":"1"}.
			String requestUrl = buildUrl(url, params);
			MediaType type = MediaType.parse("application/json");
			String jsonStr = toJson(params);
			RequestBody requestBody = RequestBody.create(type, jsonStr);
			Request request = withHeaders(commonHeaders).post(requestBody).url(requestUrl).build();
			try {
				Response response = buildClient(null).newCall(request).execute();
				if (response != null && response.isSuccessful()) {
					return response.body().string();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.code());
					response.close();
				}

			} catch (Exception e) {
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			Flog.error("OkHttpManager", "请求失败:" + url);
			return null;
		}

		/**
		 * Returns "{}" for a null or empty map and skips null values; a failed put is ignored and
		 * keys added so far are kept.
		 */
		private static String toJson(Map<String, String> map) {
			if (map == null || map.size() == 0) {
				return "{}";
			}
			JSONObject jsonObject = new JSONObject();
			try {
				for (String key : map.keySet()) {
					if (map.get(key) == null) {
						continue;
					}
					jsonObject.put(key, map.get(key));
				}
			} catch (Exception e) {

			}
			return jsonObject.toString();
		}
	}

	/**
	 * Logs failures and non-2xx responses under tag, then passes both events on unchanged. An
	 * empty tag turns the logging off, and a null inner callback leaves the wrapper doing nothing
	 * but logging.
	 */
	public static class OkHttpCallBack implements Callback {
		public Callback callback;
		public String tag;

		public OkHttpCallBack(String tag, Callback callBack) {
			this.callback = callBack;
			this.tag = tag;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			if (!TextUtils.isEmpty(tag)) {
				Flog.error(tag, " 请求网络异常 " + e.getMessage());
				Flog.logException(e);
			}
			if (callback != null) {
				callback.onFailure(call, e);
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// A non-2xx response is still forwarded, so the inner callback has to check
			// isSuccessful itself.
			if (response != null && !response.isSuccessful()) {
				if (!TextUtils.isEmpty(tag)) {
					Flog.error(tag, " 请求网络异常 " + response.code() + " " + response.message());
				}
			}
			if (callback != null) {
				callback.onResponse(call, response);
			}
		}
	}

	/**
	 * Decorates another body so that its bytes can be counted; the content type and length come
	 * straight from the delegate.
	 */
	static class ProgressRequestBody extends RequestBody {
		private RequestBody delegate;
		private BufferedSink bufferedSink;
		private UploadListener listener;

		public ProgressRequestBody(RequestBody delegate, UploadListener listener) {
			this.delegate = delegate;
			this.listener = listener;
		}

		@Override
		public MediaType contentType() {
			return delegate.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return delegate.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// Wrapped on every call, so a retry or redirect writes into its own sink with fresh
			// running totals.
			bufferedSink = Okio.buffer(countingSink(sink));

			delegate.writeTo(bufferedSink);
			bufferedSink.flush();
		}

		// Wraps the sink so that every write reports the upload progress to the listener
		private Sink countingSink(BufferedSink sink) {
			return new ForwardingSink(sink) {
				long totalWritten = 0;
				long contentLength = 0;
				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					super.write(source, byteCount);
					// The length is read on the first write and then cached. With a 1000-byte body
					// written as 600 and then 400 bytes, the listener gets (600, 1000, false) and
					// then (1000, 1000, true). If the delegate reports -1 for an unknown length,
					// done stays false.
					if (contentLength == 0) {
						contentLength = ProgressRequestBody.this.contentLength();
					}
					totalWritten += byteCount;
					if (listener != null) {
						listener.onProgress(totalWritten, contentLength, totalWritten == contentLength);
					}
				}
			};
		}
	}

	/**
	 * Callbacks used by FileUploadManager: onProgress fires during the body write, and onError or
	 * onSuccess fires with the result.
	 */
	public interface UploadListener {
		public void onProgress(long current, long total, boolean done);

		public void onError(int errorCode, String errorMsg);

		public void onSuccess(String cdnDomain, String resourceUrl);
	}
}
