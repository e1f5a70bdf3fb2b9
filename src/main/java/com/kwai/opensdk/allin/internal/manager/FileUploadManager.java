/*
 * Uploads one file as a multipart form POST and reports the outcome both to an optional
 * UploadListener and as an "allin_sdk_file_upload" event. uploadFile checks the file, the
 * logged-in game id and the network in that order, stopping at the first problem with code 9001,
 * 9002 or 1000. Otherwise it builds the request through OkHttpManager with progress reporting and
 * sends it asynchronously. The server answers with JSON in which a result of 1 means success and
 * carries the CDN domain and the uri.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploadManager {

	/**
	 * The early errors call the listener on the caller's thread; all later callbacks, including
	 * progress, run on OkHttp's background threads.
	 */
	public static void uploadFile(final File file, final OkHttpManager.UploadListener listener) {
		if(file == null || !file.exists()) {
			if(listener != null) {
				listener.onError(9001," file not exists");
			}
			reportUploadResult(9001," file not exists",file);
			return;
		}

		if(TextUtils.isEmpty(AllInSDKClient.getGameId())) {
			if(listener != null) {
				listener.onError(9002,"user not login");
			}
			reportUploadResult(9002,"user not login",file);
			return;
		}

		if(!NetworkUtil.isConnected(GlobalData.getApplication())) {
			if(listener != null) {
				listener.onError(1000,"user has not network");
			}
			reportUploadResult(1000,"user has not network",file);
			return;
		}

		String mediaType = AllInSdkUtil.getMimeType(file.getAbsolutePath());
		final RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), file);
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// The part's file name is everything from the last slash onward, slash included, so
		// /sdcard/a/b.png is sent as /b.png.
		MultipartBody multipartBody = builder.addFormDataPart("file",getFilePathSuffix(file),requestBody).build();
		Request.Builder requestBuilder =  OkHttpManager.newRequestBuilder()
				.url(getUploadUrl())
				.post(new OkHttpManager.ProgressRequestBody(multipartBody,listener));
		// The token and game id are passed as explicit cookies, so the cookie jar in buildClient
		// does not add its own copies.
		Map<String, String> cookies = new HashMap<>(2);
		cookies.put("game_token",UserPlugin.getInstance().getAccountToken());
		cookies.put("game_id",AllInSDKClient.getGameId());
		OkHttpManager.buildClient(cookies).newCall(requestBuilder.build()).enqueue(new OkHttpManager.OkHttpCallBack("FileUploadManager", new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // A missing result field reads as 0 and is handled as a failure with code
                        // 0 and the server's error_msg.
                        if (jsonObject.optInt("result") == 1) {
							reportUploadResult(1,null,file);
                            if (listener != null) {
                                listener.onSuccess(jsonObject.optString("cdnDomain"), jsonObject.optString("uri"));
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(jsonObject.optInt("result"), jsonObject.optString("error_msg"));
                            }
							reportUploadResult(jsonObject.optInt("result"),jsonObject.optString("error_msg"),file);
                        }

                    } catch (Exception e) {
                        // Unparseable JSON, or any exception thrown by the listener's onSuccess,
                        // lands here and is reported as 9003 with the exception message.
                        Flog.error("FileUploadManager", e.getMessage());
                        if (listener != null) {
                            listener.onError(9003, e.getMessage());
                        }
                        reportUploadResult(9003, e.getMessage(), file);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response.code(), response.message());
                    }
					reportUploadResult(response.code(),response.message(),file);
					response.close();
                }
			}

			@Override
			public void onFailure(Call call, IOException e) {
				// Transport failures reach only the listener, as 9003; no report event is sent for
				// them.
				if (listener != null) {
					listener.onError(9003,e.getMessage());
				}
			}
		}));
	}

	/**
	 * Appends app_id, taken from the developer config's kwai_app_id, directly after the base URL;
	 * no separator is inserted here.
	 */
	private static String getUploadUrl() {
		return Constant.getUploadUrl() + "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id");
	}

	private static String getFilePathSuffix(File file) {
		if(file == null) return "";
		return file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/"),file.getAbsolutePath().length());
	}

	/**
	 * A null or empty message is sent as an empty string, and file_size is 0 when the file is null
	 * or absent.
	 */
	private static void reportUploadResult(int code, String msg,File file) {
		Map<String,String> map = new HashMap<>();
		map.put("result", String.valueOf(code));
		map.put("error_msg", TextUtils.isEmpty(msg) ? "" : msg);
		map.put("file_size", String.valueOf(file != null && file.exists() ? file.length() : 0));
		SDKReport.reportEvent("allin_sdk_file_upload",map);
	}

}
