/*
 * Holds the shared byte marks for CDN download records and, at startup, reports records saved in
 * an earlier run as one allin_sdk_cdn_download event per non-empty value.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述: CND  Download Task
 *
 */

public class CdnDownloadTask extends TaskDispatchManager.DispatchTask {

    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Maps a download key to its byte count at the last save; CdnDownloadRunnable reads, updates
     * and finally removes each entry.
     */
    static Map<String, Long> pendingDownloads = new HashMap<>();

    @Override
    public void onStartup() {
        String cdnDownload = DataUtil.getCdnDownloadJson();
        if (!TextUtils.isEmpty(cdnDownload)) {
            // report the stored download states, then clear them
            DataUtil.clearCdnDownload();
            // The store is already cleared at this point, so if the JSON below fails to parse its
            // records are not kept for another try.
            try {
                JSONObject cdnJson = new JSONObject(cdnDownload);
                Iterator<String> iterator = cdnJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!TextUtils.isEmpty(cdnJson.optString(key))) {
                        // Each non-empty entry reports its own stored record.
                        SDKReport.reportCustom("allin_sdk_cdn_download", cdnJson.optString(key));
                    }
                }
            } catch (Exception e) {
                Flog.error("CDNDownloadTask", e.getMessage());
            }
        }
    }

}
