/*
 * Decides from a server-sent JSON payload whether to upload the SDK's logs, zips the log
 * directories into log.zip, uploads that archive, then posts the returned uri to the log endpoint.
 * The payload is stored under "pref_key_log_report" before it is read, so retryPendingLog can
 * replay it later, and it is cleared only when the log endpoint answers with result 1. A static
 * uploading flag is set by startUpload and cleared in both callbacks of its listener; while it is
 * set, reportLog and retryPendingLog return at once. LogReportListener receives actions and runs
 * these checks on a background thread.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.ZipUtils;

import java.io.File;

import org.json.JSONObject;

/**
 *
 * sdk的日志上传逻辑
 * 具体流程：
 * 1. 创建log.zip压缩包
 * 2. 上传至服务器
 * 3. 通知上传日志的数据至服务器
 *
 */

public class LogReportManager {

    private static final String TAG = "LogReportManager";
    /**
     * Set to true by startUpload, and back to false in its onError or at the end of its onSuccess.
     */
    private static volatile boolean uploading = false;

    /**
     * When non-empty and pointing at an existing path, zipLogs packs this directory together with
     * the main log directory.
     */
    private static String extraLogDir = "";

    /**
     * 上报日志的逻辑
     * 1. 判断当前用户是否登录，未登录不处理
     * 2. 获取服务端下发的标记，是否需要上传、是否需要强制上传
     * 3. 非强制上传：文件大小大于5m并且当前处于非wifi状态 不直接上传
     */
    public static void reportLog(Object value) {

        // The checks run in this order: upload in progress, null value, no game id. Only after all
        // three pass is the value saved, so a call rejected here leaves any earlier saved record
        // as it was.
        if (uploading) {
            Flog.warn(TAG, " 当前正在上报log,cancel next step");
            return;
        }

        if (value == null) {
            Flog.warn(TAG, " value is null ,cancel next step");
            return;
        }

        //user not login
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.warn(TAG, " user not login ,cancel next step");
            return;
        }

        // 先保存当前服务端下发的信息
        String data = value.toString();
        // Saved before parsing, so a payload with need_upload false, or text that is not valid
        // JSON, still replaces the stored record that retryPendingLog reads.
        DataUtil.putChannelConfig("pref_key_log_report", data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            // Flags that are missing count as false, so an empty JSON object stops at the
            // need_upload check.
            boolean needUpload = jsonObject.optBoolean("need_upload", false);
            boolean forceUpload = jsonObject.optBoolean("force_upload", false);

            if (!needUpload) {
                Flog.warn(TAG, " 不需要上传 ,cancel next step");
                return;
            }

            if (!NetworkUtil.isConnected(GlobalData.getApplication())) {
                Flog.warn(TAG, " 没有网络，cancel next step");
                return;
            }


            if (forceUpload) {
                // 不论是否是wifi、关于大小都直接上传至服务端
                Flog.warn(TAG, " 当前标记为强制上传，准备上传");
                // On the forced path and the wifi path no fresh zip is made here. uploadLogFile
                // sends whatever log.zip already exists and zips only when none does.
                startUpload();
            } else {
                // 如果是wifi的状态下直接上传
                if (NetworkUtil.isWifi(GlobalData.getApplication())) {
                    Flog.warn(TAG, " 当前标记为非强制上传，但当前为wifi，准备上传");
                    startUpload();
                } else {
                    // 大于5m 并且当前位于非wifi的状态不上传，下次检测的时候上传
                    String zipPath = zipLogs();
                    // The limit is 1024 * 1024 * 5 = 5,242,880 bytes. A zip of exactly 5,242,880
                    // bytes is uploaded, one of 5,242,881 waits for a later trigger. A failed zip
                    // returns an empty path and also skips the upload.
                    if (!TextUtils.isEmpty(zipPath) && new File(zipPath).length() <= 1024 * 1024 * 5) {
                        Flog.warn(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大小为：" + new File(zipPath).length() + " 小于5m，直接上传");
                        startUpload();
                    } else {
                        Flog.warn(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大于5m，等下下次触发上传");
                    }

                }
            }
        } catch (Exception e) {
            // Parse errors are only logged. The record saved above stays in place for
            // retryPendingLog.
            Flog.error(TAG, e.getMessage());
        }




    }

    /**
     * Replays the saved payload through reportLog. reportLog saves the same string again, so the
     * record survives each retry until the log endpoint returns result 1.
     */
    public static void retryPendingLog() {
        if (uploading) {
            Flog.warn(TAG, " 当前正在上报log,cancel next step");
            return;
        }

        //user not login
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.warn(TAG, " user not login ,cancel next step");
            return;
        }

        // 读取上次保存的服务端下发的信息
        String data = DataUtil.getChannelConfig("pref_key_log_report");
        // The string is empty when nothing was ever saved, or when a result of 1 cleared it.
        if (TextUtils.isEmpty(data)) {
            Flog.warn(TAG, " 无上次上次失败的记录 cancel next step");
            return;
        }

        try {
            boolean needUpload = new JSONObject(data).optBoolean("need_upload", false);
            if (needUpload) {
                reportLog(data);
            } else {
                Flog.warn(TAG, " 不需要上传log,cancel next step ");
            }
        } catch (Exception e) {
            Flog.error(TAG, e.getMessage());
        }


    }

    /**
     * The flag is set before the upload starts, so reportLog and retryPendingLog calls that arrive
     * in the meantime return early.
     */
    private static void startUpload() {
        uploading = true;
        uploadLogFile(new OkHttpManager.UploadListener() {
            @Override
            public void onError(int errorCode, String msg) {
                uploading = false;
                Flog.error(TAG, "上传log 失败:" + errorCode + "  " + msg);
            }

            @Override
            public void onSuccess(String cdnDomain, String uri) {
                Flog.warn(TAG, " log upload success " + cdnDomain + uri);

                try {

                    JSONObject all = new JSONObject();
                    // The uri, not the CDN domain, is what gets reported.
                    all.put("log_file_path", uri);

                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), all.toString());
                    // The query is built by appending "app_id=" directly to Constant.getLogUrl(),
                    // so that URL must already end with its separator. An unset kwai_app_id sends
                    // an empty value.
                    Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().post(body).url(Constant.getLogUrl() + "app_id=" + GlobalData.getConfigValue("kwai_app_id", ""));

                    // execute() blocks the callback's thread until the reply arrives. Its
                    // exceptions fall to the catch below, which still reaches the flag reset.
                    Response response = OkHttpManager.buildClient(null).newCall(requestBuilder.build()).execute();

                    if (response != null && response.isSuccessful()) {
                        // string() reads and closes the body, so this branch needs no explicit
                        // close, unlike the failure branch below.
                        String res = response.body().string();
                        Flog.warn(TAG, " report  log domain success  " + res);

                        // An empty body, or a result other than 1, keeps the saved record, so a
                        // later trigger repeats the whole zip-and-upload.
                        if (!TextUtils.isEmpty(res)) {
                            JSONObject jsonObject = new JSONObject(res);
                            int resultCode = jsonObject.optInt("result");
                            // 当result返回为 1 的时候，删除保存的过往失败的信息，避免重试上传
                            if (resultCode == 1) {
                                DataUtil.putChannelConfig("pref_key_log_report", "");
                            }
                        }
                    } else {
                        if (response != null) {
                            Flog.error(TAG, "上报日志失败:" + response.code() +"  " + response.message());
                            response.close();
                        }
                    }
                } catch (Exception e) {
                    Flog.error(TAG, e.getMessage());
                    Flog.logException(e);
                }

                // Placed after the try/catch so the flag clears whether the report succeeded,
                // failed or threw.
                uploading = false;
            }

            @Override
            public void onProgress(long current, long total, boolean done) {

            }
        });
    }


    /**
     * Uploads log.zip from the zip directory and builds it first only if it is absent, because the
     * && short-circuits before zipLogs runs. Error 9001 is reported when there is no archive and
     * zipping fails. The archive is deleted after either upload outcome, so the next upload zips
     * current logs.
     */
    public static void uploadLogFile(final OkHttpManager.UploadListener listener) {

        final File logFile = new File(DataUtil.getLogZipDir(GlobalData.getApplication()), "log.zip");

        if (!logFile.exists() && TextUtils.isEmpty(zipLogs())) {
            if (listener != null) {
                listener.onError(9001, "Log文件不存在");
            }
            return;
        }

        Flog.warn(TAG, " 准备上传log文件");
        FileUploadManager.uploadFile(logFile, new OkHttpManager.UploadListener() {
            @Override
            public void onError(int errorCode, String msg) {

                // Deleted on failure as well, so a retry never reuses this archive.
                if (logFile.exists()) {
                    logFile.delete();
                }

                if (listener != null) {
                    listener.onError(errorCode, msg);
                }
            }

            @Override
            public void onSuccess(String cdnDomain, String uri) {
                if (logFile.exists()) {
                    logFile.delete();
                }

                if (listener != null) {
                    listener.onSuccess(cdnDomain, uri);
                }
            }

            @Override
            public void onProgress(long current, long total, boolean done) {

            }
        });
    }


    /**
     * The SDK log directory is always included, and extraLogDir is added only when it is set and
     * exists. Returns the absolute path of the new log.zip, or an empty string.
     */
    private static String zipLogs() {

        File[] files;
        if (!TextUtils.isEmpty(extraLogDir) && new File(extraLogDir).exists()) {
            files = new File[] {
                    DataUtil.getLogDir(GlobalData.getApplication()),
                    new File(extraLogDir)
            };
        } else {
            files = new File[] {
                    DataUtil.getLogDir(GlobalData.getApplication())
            };
        }


        return zipFiles(files, DataUtil.getLogZipDir(GlobalData.getApplication()));
    }


    /**
     * Any existing log.zip is removed before zipping. A null target directory, or a false result
     * from ZipUtils.zip, yields an empty string, which callers treat as no archive.
     */
    private static String zipFiles(File[] srcFiles, File targetDir) {
        if (targetDir == null) {
            return "";
        }
        File zipFile = new File(targetDir, "log.zip");
        if (zipFile.exists()) {
            zipFile.delete();
        }
        boolean success = ZipUtils.zip(srcFiles, zipFile);
        if (success) {
            return zipFile.getAbsolutePath();
        }
        return "";
    }




    /**
     * As an ActionTask.ActionHandler, each callback moves its work onto a background thread
     * through ThreadUtil.runInBackground.
     */
    public static class LogReportListener implements ActionTask.ActionHandler {

        @Override
        public void onActionReceived(final Object data) {
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        try {
                            // A payload with need_upload true goes to reportLog. A null payload, a
                            // false flag or unparsable text falls back to replaying the saved
                            // record.
                            if (new JSONObject(data.toString()).optBoolean("need_upload", false)) {
                                LogReportManager.reportLog(data);
                            } else {
                                LogReportManager.retryPendingLog();
                            }
                        } catch (Exception e) {
                            Flog.error(TAG, e.getMessage());
                            LogReportManager.retryPendingLog();
                        }
                    } else {
                        LogReportManager.retryPendingLog();
                    }
                }
            });

        }

        /**
         * Removal of the action only replays the stored record. It never acts on new data.
         */
        @Override
        public void onActionRemoved() {
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    LogReportManager.retryPendingLog();
                }
            });
        }

        @Override
        public void onActionError() {
            // An action error is handled the same way as a removal: only the stored record is
            // retried.
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    LogReportManager.retryPendingLog();
                }
            });
        }
    }
}
