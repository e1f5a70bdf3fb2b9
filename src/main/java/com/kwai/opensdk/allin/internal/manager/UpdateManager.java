/*
 * Keeps one record of the newest app version known from the server, stores it as JSON in the
 * channel config, and drives the upgrade flow through an AllInApkUpgradeListener. checkUpdate
 * loads the saved record, replaces it with a fresh server answer when one arrives, and saves it.
 * It then calls runAfterUpdateCheck, which decides on the main thread whether to offer the update
 * to the current activity or just run the caller's action. startUpdate reports onDownloaded when a
 * cached apk still matches its checksum, or onVersionFound otherwise; downloadApk and
 * prepareAndInstall then fetch the file, verify it and hand it to the system installer. Every
 * method shares the versionInfo field, and downloadApk needs checkUpdate to have produced a record
 * first.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.provider.FileProvider;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Checks the server for a newer app version, downloads the new apk and starts its installation.
 */
public final class UpdateManager {

    /**
     * Latest known version record, shared by every method; null until checkUpdate finds a saved or
     * fetched record. Its filePath and md5 are filled in after an install attempt so a later start
     * can skip the download.
     */
    private VersionInfo versionInfo;

    // Action saved by startUpdate, run when a non-forced update is stopped or skipped.
    private Runnable pendingAction;

    // Receives the update state callbacks; can be replaced via setUpgradeListener.
    private AllInApkUpgradeListener upgradeListener = new DefaultUpgradeListener();

    // Set by AllInSDKClient.initWithUpgrade; init leaves the upgrade off.
    private boolean withUpgrade;

    /**
     * Lazily created singleton; the second null check inside the class lock keeps two threads that
     * both saw null from each creating an instance.
     */
    private static UpdateManager instance = null;
    private UpdateManager() {}
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查当前应用版本是否有更新
     */
    public void checkUpdate() {
        // The saved record is loaded first so requestUpdateInfo can compare against it and carry
        // over the path and checksum of an apk downloaded earlier.
        versionInfo = loadSavedVersionInfo();
        VersionInfo latest = requestUpdateInfo();
        // requestUpdateInfo falls back to the saved record on any failure, so latest is null only
        // when nothing was saved and the request failed, was rejected or named another package.
        if (latest != null) {
            versionInfo = latest;
        }
        if (versionInfo != null) {
            saveVersionInfo(versionInfo);
        }
        // onNoUpdate fires when no record exists or the record is not newer; e.g. server code 12
        // against installed code 12 counts as no update.
        if (upgradeListener != null && (versionInfo == null  || versionInfo.getVersionCode() <= DataUtil.getAppVersionCode())) {
            upgradeListener.onNoUpdate();
        }
        // checkUpdate makes a blocking network request, so it is run off the main thread; the
        // follow-up decision is posted back to the main thread by runAfterUpdateCheck.
        runAfterUpdateCheck(null);
    }

    /**
     * Returns true only when a newer version is known and storage write permission is held.
     * Otherwise it may request that permission, or, when the installed app is already current,
     * delete the stale apk the record points to.
     */
    private boolean shouldStartUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Flog.warn("AllInUpdateManager", "activity is finish so cancel update");
            return false;
        }
        int nowVersion = DataUtil.getAppVersionCode();
        Flog.warn("AllInUpdateManager", "now versionIs :" + nowVersion + " newVersion:"
                + (versionInfo == null ? " no data" : versionInfo.getVersionCode()));
        // 服务器版本大于本地
        if (versionInfo != null && versionInfo.getVersionCode() > nowVersion) {
            // Below Android M the permission is granted at install time, so only M and above need
            // the runtime check; after requesting it this returns false, so the update is not
            // offered on this pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // 申请权限
                PermissionUtil.requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                Flog.warn("AllInUpdateManager", "no storage permission is finish so cancel update");
                return false;
            }
            return true;
        }

        // 已安装版本不低于服务器版本，可删除无用安装包
        if (versionInfo != null && versionInfo.getVersionCode() <= nowVersion) {
            if (!TextUtils.isEmpty(versionInfo.getFilePath())) {
                // On M and above, deleting from public storage needs the write permission, so the
                // file is left in place when that permission is not granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (new File(versionInfo.getFilePath()).exists()) {
                        new File(versionInfo.getFilePath()).delete();
                        Flog.warn("AllInUpdateManager", "app is new ,so delete apk file");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Offers the update to the listener. A cached apk whose MD5 still matches the stored checksum
     * is reported as downloaded, which skips the download step.
     */
    private void startUpdate(Activity activity, Runnable action) {
        final int nowVersion = DataUtil.getAppVersionCode();
        // 服务器版本大于本地
        if (versionInfo != null && versionInfo.getVersionCode() > nowVersion) {
            Flog.warn("AllInUpdateManager", "startUpdate");
            if (action != null) {
                // A null action keeps any earlier pending action rather than clearing it.
                pendingAction = action;
            }
            if (!TextUtils.isEmpty(versionInfo.getFilePath()) && !TextUtils.isEmpty(versionInfo.getMd5()) && new File(versionInfo.getFilePath()).exists()) {
                try {
                    // digestFile reads the whole apk; the hex digest must equal the stored
                    // checksum exactly for the cached file to count.
                    final String md5 = MD5Utils.bytesToHex(MD5Utils.digestFile(new File(versionInfo.getFilePath())));
                    if (versionInfo.getMd5().equals(md5)) {
                        upgradeListener.onDownloaded(versionInfo);
                        return;
                    }
                    // A mismatching file is deleted, so the onVersionFound that follows leads to a
                    // fresh download at the same path.
                    new File(versionInfo.getFilePath()).delete();
                } catch (Exception e) {
                    // A failed digest falls through to onVersionFound, as if no file were cached.
                    Flog.error("AllInUpdateManager", e.getMessage());
                }
            }
            upgradeListener.onVersionFound(versionInfo);
        }
    }

    /**
     * 向服务器请求更新信息
     * @return 获得更新信息则返回VersionInfo，否则返回当前保存的版本信息
     */
    private VersionInfo requestUpdateInfo() {
        Map<String, String> params = new HashMap<>();
        // The app id comes from the developer config property kwai_app_id and is the only query
        // parameter.
        String appId = GlobalData.getDeveloperConfig().getProperty("kwai_app_id");
        params.put("app_id", appId);

        Request.Builder requestBuilder =
                OkHttpManager.newRequestBuilder()
                        .get()
                        .url(OkHttpManager.buildUrl(Constant.getChannelVersionUrl(), params));
        String result = null;
        try {
            // execute blocks the calling thread until the response arrives or fails.
            Response response =
                    OkHttpManager.buildClient(null).newCall(requestBuilder.build()).execute();
            // Only a successful response is read. A failed one is logged with its code and closed,
            // which leaves result null so the saved record is returned.
            if (response != null && response.isSuccessful()) {
                result = response.body().string();
            } else if (response != null) {
                Flog.error("AllInUpdateManager", "获取强更信息失败:" + response.code() + "  " + response.message());
                response.close();
            }
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                // The server marks a valid answer with result 1; any other value keeps the saved
                // record.
                if (1 == json.optInt("result")) {
                    VersionInfo tmpVersion = new VersionInfo();
                    String packageName = json.optString("package");
                    // An empty package name is accepted as meaning this app; a different package
                    // leaves the saved record in place.
                    if (TextUtils.isEmpty(packageName) || packageName.equals(DataUtil.getPackageName())) {
                        int versionCode = json.optInt("latest_version_code");
                        String versionName = json.optString("latest_version_name");
                        String desc = json.optString("description");
                        boolean forceUpdate = json.optBoolean("force_update");
                        String url = json.optString("download_url");
                        long size = json.optLong("file_size");
                        String md5 = json.optString("checksum");

                        tmpVersion.setPackageName(packageName);
                        tmpVersion.setVersionCode(versionCode);
                        tmpVersion.setVersionName(versionName);
                        tmpVersion.setDesc(desc);
                        tmpVersion.setForce(forceUpdate);
                        tmpVersion.setUrl(url);
                        tmpVersion.setSize(size);
                        tmpVersion.setMd5(md5);
                        // When the server still offers the same version code and force flag as the
                        // saved record, the saved checksum and local file path are kept.
                        // startUpdate can then reuse the apk downloaded earlier instead of
                        // fetching it again.
                        if (versionInfo != null && versionInfo.getVersionCode() == tmpVersion.getVersionCode()
                                && versionInfo.isForce() == tmpVersion.isForce() && !TextUtils.isEmpty(versionInfo.getMd5()) && !TextUtils.isEmpty(versionInfo.getFilePath())) {
                            tmpVersion.setMd5(versionInfo.getMd5());
                            tmpVersion.setFilePath(versionInfo.getFilePath());
                        }
                        return tmpVersion;
                    }
                }
            }
        } catch (Exception e) {
            Flog.error("AllInUpdateManager", e.getMessage());
            Flog.logException(e);
        }
        // Reached on a parse error, a rejected answer or a foreign package; may be null when
        // nothing was saved.
        return versionInfo;
    }

    /**
     * 准备并安装版本更新
     */
    public void prepareAndInstall(final Activity activity) {
        // The checks and the installer launch all run on the main thread, where the Toast calls
        // and startActivity are made.
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // 确认文件存在
                final File file = new File(getApkFilePath());
                // When versionInfo is null, getApkFilePath returns an empty path, which never
                // exists, so the method stops here before the record is used.
                if (!file.exists()) {
                    Toast.makeText(activity, "install cancel , apk not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                versionInfo.setFilePath(file.getAbsolutePath());
                // fileMd5 stays null if hashing fails. With a stored checksum that then counts as
                // a mismatch; with none, the install goes ahead without a checksum comparison.
                String fileMd5 = null;
                try {
                    fileMd5 = MD5Utils.bytesToHex(MD5Utils.digestFile(file));
                } catch (NoSuchAlgorithmException e) {
                    Flog.error("AllInUpdateManager", e.getMessage());
                } catch (IOException e) {
                    Flog.error("AllInUpdateManager", e.getMessage());
                }
                // 校验安装包与服务器下发的checksum是否一致
                String expectedMd5 = versionInfo.getMd5();
                // equalsIgnoreCase lets an upper-case or lower-case hex checksum from the server
                // match the computed digest.
                if (!TextUtils.isEmpty(expectedMd5) && !expectedMd5.equalsIgnoreCase(fileMd5)) {
                    Toast.makeText(activity, "install cancel , apk checksum mismatch", Toast.LENGTH_SHORT).show();
                    file.delete();
                    return;
                }
                // The computed digest replaces the stored one, so a record without a server
                // checksum gains one for the reuse check in startUpdate.
                if (fileMd5 != null) {
                    versionInfo.setMd5(fileMd5);
                }
                // Saved once the file path and checksum are set, so a later start can reuse the
                // package.
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        saveVersionInfo(versionInfo);
                    }
                });
                // openInstaller still checks the archive's package name before anything is
                // launched.
                openInstaller(activity, file);
            }
        });
    }

    /**
     * 获取当前保存的版本信息
     */
    private VersionInfo loadSavedVersionInfo() {
        // Returns null when nothing was saved or the stored JSON cannot be parsed, so a corrupt
        // entry behaves like a first run.
        String data = DataUtil.getChannelConfig("PREF_KEY_UPDATE_VERSION");
        if (data == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(data);
            return new VersionInfo(object);
        } catch (Exception e) {
            Flog.error("AllInUpdateManager", e.getMessage());
            return null;
        }
    }

    /**
     * 保存本次更新查询到的版本信息
     */
    private void saveVersionInfo(VersionInfo versionInfo) {
        // Writes nothing when the record or its JSON form is null, leaving any earlier saved entry
        // in place.
        if (versionInfo == null) {
            return;
        }
        JSONObject object = versionInfo.toJson();
        if (object == null) {
            return;
        }
        DataUtil.putChannelConfig("PREF_KEY_UPDATE_VERSION", object.toString());
    }

    /**
     * 获取更新包文件路径
     */
    public String getApkFilePath() {
        if (versionInfo == null) {
            return "";
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdir();
        // The name joins package, version code and version name; e.g. package com.example, code 12
        // and name 1.2 give com.example_12_1.2.apk in Downloads, so each version gets its own
        // file.
        String filePath = GlobalData.getApplication().getPackageName() + "_" + versionInfo.getVersionCode()
                + "_" + versionInfo.getVersionName() + ".apk";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filePath);
        return file.getAbsolutePath();
    }

    /**
     * 下载更新包
     */
    public void downloadApk(final Activity activity) {
        Flog.verbose("AllInUpdateManager", " gotoDownloadByDownloder ");
        // Downloads to the same path that prepareAndInstall later reads, and maps the downloader's
        // events onto the upgrade listener.
        FileDownloader.getImpl().create(versionInfo.getUrl()).setPath(getApkFilePath()).setListener(new FileDownloadLargeFileListener() {
            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, long soFarBytes, long totalBytes) {
                // onStart is reported both when the task is queued and when it is paused.
                Flog.verbose("AllInUpdateManager", " pending");
                if (upgradeListener != null) {
                    upgradeListener.onStart();
                }
            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, long soFarBytes, long totalBytes) {
                // with neither the downloader's total nor the server's size known there is no percentage
                long total = totalBytes > 0 ? totalBytes : versionInfo.getSize();
                if (upgradeListener != null && total > 0) {
                    // e.g. 5,000,000 of 20,000,000 bytes gives 25. The multiplication comes before
                    // the division in long arithmetic, so small fractions are not cut to zero.
                    upgradeListener.onProgress((int) (soFarBytes * 100 / total));
                }
            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, long soFarBytes, long totalBytes) {
                Log.v("AllInUpdateManager", " paused");
                if (upgradeListener != null) {
                    upgradeListener.onStart();
                }
            }

            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
                Log.v("AllInUpdateManager", "apk completed");
                if (upgradeListener != null) {
                    // The file is not verified here; prepareAndInstall checks its MD5 before
                    // installing.
                    upgradeListener.onDownloaded(versionInfo);
                }
            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
                Log.v("AllInUpdateManager", " error");
                if (upgradeListener != null) {
                    upgradeListener.onError();
                }
            }

            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {
            }
        }).start();
    }

    /**
     * Runs the action at once unless upgrades are enabled, an activity is in front and the user is
     * not logged in. Only then is the current activity checked for an update, and the action is
     * held back while the update is offered.
     */
    public void runAfterUpdateCheck(final Runnable action) {
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!withUpgrade || GlobalData.getCurrentActivity() == null) {
                    if (action != null) {
                        action.run();
                    }
                    return;
                }
                if (UserPlugin.getInstance().getLoginStatus() != LoginStatusType.NONE_LOGIN) {
                    if (action != null) {
                        action.run();
                    }
                    return;
                }
                if (UpdateManager.getInstance().shouldStartUpdate(GlobalData.getCurrentActivity())) {
                    // startUpdate stores the action as pendingAction. onStop or runPendingAction
                    // run it only for a non-forced update; for a forced one none of these methods
                    // run it.
                    UpdateManager.getInstance().startUpdate(GlobalData.getCurrentActivity(), action);
                } else if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * 使用Activity打开Installer
     * @param file 安装包文件
     */
    private void openInstaller(Activity activity, File file) {
        // The archive must declare the same package as the running app. Anything else, including a
        // file that cannot be parsed, is deleted instead of installed.
        final String archivePkg = getArchivePackageName(activity, file);
        if (TextUtils.isEmpty(archivePkg) || !archivePkg.equals(activity.getPackageName())) {
            //非法安装包
            Toast.makeText(activity, "install cancel ,apk illege", Toast.LENGTH_SHORT).show();
            if (file != null) {
                file.delete();
            }
            return;
        }
        Flog.verbose("AllInUpdateManager", " gotoInstallApk ");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // chmod 644 makes the file readable by other processes such as the installer; the
            // command's outcome and any IOException are ignored.
            String[] command = {"chmod", "644", file.toString()};
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        } catch(IOException e) {}
        // From Android N a file Uri cannot be passed to another app. A content Uri from the
        // FileProvider under the package name plus .fileprovider is used instead, with a read
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android 7.0版本以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String auth = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity.getApplication(), auth, file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // Before N the plain file Uri works, and FLAG_ACTIVITY_NEW_TASK is set only on this
            // path.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Returns an empty string when the file is missing or cannot be parsed as an apk, which
     * openInstaller treats as invalid.
     */
    private static String getArchivePackageName(Activity activity, File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return "";
        }
        // getPackageArchiveInfo reads the manifest of an apk that is not installed, without
        // installing it.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return "";
        }
        return packageInfo.applicationInfo.packageName;
    }

    public void setUpgradeListener(AllInApkUpgradeListener listener) {
        // A null listener is ignored and the current one is kept. The new listener immediately
        // gets onNoUpdate when no newer version is known, by the same rule checkUpdate uses.
        if (listener == null) return;
        upgradeListener = listener;
        if (upgradeListener != null && (versionInfo == null  || versionInfo.getVersionCode() <= DataUtil.getAppVersionCode())) {
            upgradeListener.onNoUpdate();
        }
    }

    public void setWithUpgrade(boolean withUpgrade) {
        this.withUpgrade = withUpgrade;
    }

    /**
     * Releases the held action for a non-forced update, then pauses every download running in
     * FileDownloader.
     */
    public void onStop() {
        if (versionInfo != null && !versionInfo.isForce() && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Does the same release as onStop without pausing downloads; clearing pendingAction makes each
     * action run at most once.
     */
    public void runPendingAction() {
        if (versionInfo != null && !versionInfo.isForce() && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
