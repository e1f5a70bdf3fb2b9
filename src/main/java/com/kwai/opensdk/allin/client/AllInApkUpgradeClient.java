/*
 * Static front for the APK upgrade flow. Every method except getFreeSpace forwards to the
 * UpdateManager singleton, and none keeps state of its own.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.os.Environment;

import com.kwai.opensdk.allin.internal.manager.UpdateManager;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

public class AllInApkUpgradeClient {

    /**
     * No dialog is built here; this makes the same downloadApk call as startUpgradeDownload.
     */
    public static void showUpgradeDialog(Activity activity) {
        UpdateManager.getInstance().downloadApk(activity);
    }

    public static void startUpgradeDownload(Activity activity) {
        UpdateManager.getInstance().downloadApk(activity);
    }

    public static void installUpgrade(Activity activity) {
        UpdateManager.getInstance().prepareAndInstall(activity);
    }

    /**
     * The activity argument is ignored by pause and resume, which act only through UpdateManager.
     */
    public static void pauseUpgrade(Activity activity) {
        UpdateManager.getInstance().onStop();
    }

    public static void resumeUpgrade(Activity activity) {
        UpdateManager.getInstance().runPendingAction();
    }

    // 获取手机存储空间状态
    public static long getFreeSpace() {
        // Measures the external storage root, so the result is free bytes there.
        return FileDownloadUtils.getFreeSpaceBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

}
