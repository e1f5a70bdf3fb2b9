/*
 * Handles one download status update: while downloading, it saves the record through DataUtil only
 * once the byte count has grown at least 5 MiB past the key's last save, tracked in
 * CdnDownloadTask.pendingDownloads; any other status reports the record at once and removes both
 * the saved item and the tracked count.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;

/**
 * 判断是否上报下载状态
 */

final class CdnDownloadRunnable implements Runnable {

    String key;
    JSONObject json;
    DownloadStatusType status;
    long bytes;
    
    @Override
    public void run() {
        if (DownloadStatusType.DOWNLOADING.equals(status)) {
            Long lastReported = CdnDownloadTask.pendingDownloads.get(key);
            if (lastReported == null) { lastReported = 0L; }
            if (TextUtils.isEmpty(key)) { return; }
            // Example: last save at 3 MiB and now 9 MiB gives 6 MiB, so the record is saved and 9
            // MiB becomes the new mark.
            if (bytes - lastReported >= 5 * 1024 * 1024) {
                try { json.put("load_status", DownloadStatusType.CANCELLED); } catch (Exception e) { Flog.error("CDNDownloadTask", e.getMessage()); }
                DataUtil.putCdnDownloadItem(key, json.toString());
                CdnDownloadTask.pendingDownloads.put(key, bytes);
            }
        } else {
            SDKReport.reportCustom("allin_sdk_cdn_download", json.toString());
            DataUtil.removeCdnDownloadItem(key);
            CdnDownloadTask.pendingDownloads.remove(key);
        }
    }
}
