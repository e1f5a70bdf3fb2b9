package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import c.aa;
import c.ab;
import c.ac;
import c.e;
import c.f;
import c.l;
import c.m;
import c.q;
import c.t;
import c.v;
import c.x;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.monitor.CostMonitorInterceptor;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import d.h;
import d.n;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Static helpers for clients, common headers and URLs, plus request helpers and callback and
 * progress wrappers.
 */
public class OkHttpManager {

	/**
	 * Builds a new client on every call; the given map is sent as cookies on each request, not as
	 * HTTP headers.
	 */
	public static x buildClient(final Map<String, String> headers) {
		return new x.a_2()
				.a(10, TimeUnit.SECONDS)
				.a(new m() {
					@Override
					public List<l> a(t url) {
						List<l> cookies = new ArrayList<>();
						if (headers != null) {
							for (Map.Entry<String, String> entry : headers.entrySet()) {
								cookies.add(new l.a_2().c(url.f()).a(entry.getKey()).b(entry.getValue()).a());
							}
						}
						// Once a game id is set, game_token and game_id are added unless the map
						// already holds non-null values for them.
						if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
							if (headers == null || headers.get("game_token") == null) {
								cookies.add(new l.a_2().c(url.f()).a("game_token").b(AllInSDKClient.getChannel()).a());
							}
							if (headers == null || headers.get("game_id") == null) {
								cookies.add(new l.a_2().c(url.f()).a("game_id").b(AllInSDKClient.getGameId()).a());
							}
						}
						return cookies;
					}

					@Override
					public void a(t url, List<l> cookies) {
					}
				})
				.b(new CostMonitorInterceptor())
				.a();
	}

	public static aa.a_2 newRequestBuilder() {
		return withHeaders(buildCommonHeaders());
	}

	private static aa.a_2 withHeaders(Map<String, String> headers) {
		aa.a_2 builder = new aa.a_2();
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// Null header values are sent as empty strings.
				builder.b(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
			}
		}
		return builder;
	}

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
	 * Built fresh on each call; device-model goes through the one-argument URLEncoder.encode, so
	 * it uses the platform default charset.
	 */
	public static Map<String, String> buildCommonHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("device-id", DataUtil.getDeviceId());
		if (!TextUtils.isEmpty(DataUtil.getKanasDeviceId())) {
			headers.put("kanas-device-id", DataUtil.getKanasDeviceId());
		}
		headers.put("os", "android");
		headers.put("os-version", DataUtil.getOsVersion());
		headers.put("device-model", URLEncoder.encode(DataUtil.getDeviceModel()));
		headers.put("network-type", NetworkUtil.getActiveNetworkTypeName(GlobalData.getApplication()));
		headers.put("sdk-version", DataUtil.getSdkVersion());
		headers.put("app-version", DataUtil.getVersionInfo()[0]);
		headers.put("app-version-code", DataUtil.getVersionInfo()[1]);
		headers.put("package", DataUtil.getPackageName2());
		headers.put("channel", AllInSDKClient.getSdkVersion());

		headers.put("user-agent", "game-cloud-sdk");
		if (!TextUtils.isEmpty(DataUtil.getCustomInfo())) {
			headers.put("gid", DataUtil.getCustomInfo());
		}
		headers.put("distribution-channels", GlobalData.getAppMarket());
		return headers;
	}

	public static class HttpProxyImpl {

		/**
		 * Caller headers replace common headers with the same key; returns the body only for a
		 * successful response, otherwise logs and returns null, catching every exception.
		 */
		public static String get(String url, Map<String, String> params, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			String requestUrl = buildUrl(url, params);
			aa request = withHeaders(commonHeaders).a().a(requestUrl).c();
			try {
				ac response = buildClient(null).a(request).a();
				if (response != null && response.c()) {
					return response.g().e();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.b());
				}

			} catch (Exception e) {
				e.printStackTrace();
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			Flog.error("OkHttpManager", "请求失败get:" + url);
			return null;
		}

		/**
		 * jsonParams is sent as given; params only go into the URL.
		 */
		public static String postJson(String url, Map<String, String> params, String jsonParams, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			url = buildUrl(url, params);
			v type = v.a("application/json");
			ab requestBody = ab.a(type, jsonParams);
			aa request = withHeaders(commonHeaders).a(requestBody).a(url).c();
			try {
				ac response = buildClient(null).a(request).a();
				if (response != null && response.c()) {
					return response.g().e();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.b());
				}

			} catch (Exception e) {
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			return null;
		}

		/**
		 * params go into the form body, not the URL.
		 */
		public static String postForm(String url, Map<String, String> params, Map<String, String> headers) {
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			q.a_2 requestBuilder = new q.a_2();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					requestBuilder.a(entry.getKey(), entry.getValue());
				}
			}
			aa request = withHeaders(commonHeaders).a(requestBuilder.a()).a(url).c();
			try {
				ac response = buildClient(null).a(request).a();
				if (response != null && response.c()) {
					return response.g().e();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.b());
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
			// params are sent twice, in the query string and as the JSON body.
			Map<String, String> commonHeaders = buildCommonHeaders();
			if (headers != null && headers.size() > 0) {
				commonHeaders.putAll(headers);
			}
			String requestUrl = buildUrl(url, params);
			v type = v.a("application/json");
			String jsonStr = toJson(params);
			ab requestBody = ab.a(type, jsonStr);
			aa request = withHeaders(commonHeaders).a(requestBody).a(requestUrl).c();
			try {
				ac response = buildClient(null).a(request).a();
				if (response != null && response.c()) {
					return response.g().e();
				} else if (response != null) {
					Flog.error("OkHttpManager", "请求失败" + response.b());
				}

			} catch (Exception e) {
				Flog.debug("OkHttpManager", e.getMessage());
				Flog.logException(e);
			}
			Flog.error("OkHttpManager", "请求失败:" + url);
			return null;
		}

		/**
		 * Returns null for a null or empty map and skips null values; a failed put is ignored and
		 * keys added so far are kept.
		 */
		private static String toJson(Map<String, String> map) {
			if (map == null || map.size() == 0) {
				return null;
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
	 * Logs failures and unsuccessful responses under tag unless it is empty, then always forwards
	 * to the wrapped callback if one is set.
	 */
	public static class OkHttpCallBack implements f {
		public f callback;
		public String tag;

		public OkHttpCallBack(String tag, f callBack) {
			this.callback = callBack;
			this.tag = tag;
		}

		@Override
		public void a(e call, IOException e) {
			if (!TextUtils.isEmpty(tag)) {
				Flog.error(tag, " 请求网络异常 " + e.getMessage());
				Flog.logException(e);
			}
			if (callback != null) {
				callback.a(call, e);
			}
		}

		@Override
		public void a(e call, ac response) {
			if (response != null && !response.c()) {
				if (!TextUtils.isEmpty(tag)) {
					Flog.error(tag, " 请求网络异常 " + response.b() + " " + response.d());
				}
			}
			if (callback != null) {
				callback.a(call, response);
			}
		}
	}

	/**
	 * Wraps a body, keeps its type and length from the delegate, and reports bytes as they are
	 * written.
	 */
	static class ProgressRequestBody extends ab {
		private ab delegate;
		private d.d_2 bufferedSink;
		private UploadListener listener;

		public ProgressRequestBody(ab delegate, UploadListener listener) {
			this.delegate = delegate;
			this.listener = listener;
		}

		@Override
		public v a() {
			return delegate.a();
		}

		@Override
		public long b() {
			return delegate.b();
		}

		@Override
		public void a(d.d_2 sink) {
			// Wrapped only on the first call; later calls reuse that wrapper and its running
			// totals.
			if (bufferedSink == null) {
				bufferedSink = n.a(countingSink(sink));
			}

			delegate.a(bufferedSink);
			// Flushing pushes buffered bytes through the counting sink, so the last progress
			// report fires before returning.
			bufferedSink.flush();
		}

		// Wraps the sink so that every write reports the upload progress to the listener
		private d.t countingSink(d.d_2 sink) {
			return new h(sink) {
				long totalWritten = 0;
				long contentLength = 0;
				@Override
				public void a_(d.c_2 source, long byteCount) {
					super.a_(source, byteCount);
					// Length is read on the first write and re-read while it stays 0; done is true
					// only when the total equals it exactly, so a length of 300 written as 100,
					// 100, 100 reports done only on the third.
					if (contentLength == 0) {
						contentLength = ProgressRequestBody.this.b();
					}
					totalWritten += byteCount;
					if (listener != null) {
						listener.onProgress(totalWritten, contentLength, totalWritten == contentLength);
					}
				}
			};
		}
	}

	public interface UploadListener {
		public void onProgress(long current, long total, boolean done);

		public void onError(int errorCode, String errorMsg);

		public void onSuccess(String cdnDomain, String resourceUrl);
	}
}
