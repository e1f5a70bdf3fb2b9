/*
 * Static helpers for the SDK that build a hidden directory tree on external storage, resolve a
 * device identifier, read package and version data, probe a companion app and keep small settings
 * in SharedPreferences. The device id is looked up in order: private preferences "all_in_sdk", a
 * ".deviceid" file, ANDROID_ID, then a random value, and each later hit is written back to the
 * earlier stores. Static fields cache lazily filled results for the life of the process. Most
 * methods go through GlobalData.getApplication(), and the channel, CDN, IMEI-flag and
 * global-config methods dereference it without a check, so the application must be set first.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataUtil {

    /**
     * Computed once at class load from the external storage root; the leading dot makes the folder
     * hidden, and it holds both the per-app tree and the ".deviceid" file.
     */
    private static final String sdkDirPath = Environment.getExternalStorageDirectory() + "/.AllInSdk/";
    /**
     * Empty means unresolved; only a non-empty lookup result is cached, so failed lookups are
     * retried on every call.
     */
    private static String kwaiDid = "";

    private static String kwaiAppId = "";

    private static String customInfo;

    /**
     * Index 0 holds versionName and index 1 holds versionCode as text; getVersionInfo returns this
     * same array instance, not a copy.
     */
    private static String[] versionInfo = new String[2];
    private static String packageName;
    /**
     * Null means not yet resolved; once non-null it is returned as is without touching the stores
     * again.
     */
    private static String deviceId;

    private static final String SP_ALL_CONFIG_CHANNEL = "all_config_channel";
    private static final String KEY_CDN_DOWNLOAD = "KEY_CDN_DOWNLOAD";
    private static final String KEY_HAS_UPLOAD_IMEI = "KEY_HAS_UPLOAD_IMEI";
    /**
     * Prefix only: the SDK version is appended, so each SDK version reads and writes its own
     * global config entry.
     */
    private static final String KEY_GLOBAL_CONFIG = "KEY_GLOBAL_CONFIG_";

    /**
     * Uses mkdir, not mkdirs, so each level relies on its parent already existing; mkdir results
     * are ignored and the File is returned even if creation failed. Layout:
     * root/.AllInSdk/<package>/ holding log/sdk, log/game and zip.
     */
    public static File getAppDir(Context context) {
        File dir = new File(sdkDirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        File appDir = new File(dir, context.getPackageName());
        if(!appDir.exists()) {
            appDir.mkdir();
        }
        return appDir;
    }

    public static File getLogDir(Context context) {
        File dir = new File(getAppDir(context), "log");
        if(!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    public static File getSdkDir(Context context) {
        File dir = new File(getLogDir(context), "sdk");
        if(!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    public static File getGameDir(Context context) {
        File dir = new File(getLogDir(context), "game");
        if(!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * Sits beside log under the app folder, not inside it.
     */
    public static File getLogZipDir(Context context) {
        File dir = new File(getAppDir(context), "zip");
        if(!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }
    /**
     * 获取设备id
     */
    public static String getDeviceId() {
        Application application = GlobalData.getApplication();
        if (application == null)
            return "";

        // A cached value ends the search, so the stores are consulted at most until one lookup
        // succeeds.
        if (deviceId != null)
            return deviceId;

        // Null when the key is absent; both null and "" fall through to the next source.
        deviceId = getPrefString(application, "DeviceId");
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        // The file is outside the app's private storage, so it can supply an id when the
        // preferences are empty; its result is copied into the preferences.
        deviceId = readDeviceIdFromFile(application);
        if (!TextUtils.isEmpty(deviceId)) {
            putPrefString(application, "DeviceId", deviceId);
            return deviceId;
        }

        // The ANDROID_ID result is written to both stores so later calls and the file agree.
        deviceId = getAndroidId(application);
        if (!TextUtils.isEmpty(deviceId)) {
            putPrefString(application, "DeviceId", deviceId);
            saveDeviceIdToFile(application, deviceId);
            return deviceId;
        }

        // generateFallbackDeviceId always returns a formatted, non-empty string, so this branch
        // ends the chain.
        deviceId = generateFallbackDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            putPrefString(application, "DeviceId", deviceId);
            saveDeviceIdToFile(application, deviceId);
            return deviceId;
        }

        return deviceId;
    }

    public static void saveDeviceIdToFile(Context context, String deviceId)
    {
        // Without the permission the id stays only in preferences and nothing is logged.
        if (!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            return;
        }
        BufferedWriter bw = null;
        try
        {
            File file = new File(sdkDirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // FileWriter truncates an existing file, so the file only ever holds the latest id.
            File contentFile = new File(file, ".deviceid");
            if (!contentFile.exists()) {
                contentFile.setWritable(true);
                contentFile.createNewFile();
            }
            bw = new BufferedWriter(new FileWriter(contentFile));
            bw.write(deviceId);
        } catch (Exception e) {
            Flog.error("DataUtil", e.toString());
        } finally {
            // Flush and close run even after a write error; failures are logged, never thrown.
            if (bw != null)
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    Flog.error("DataUtil", e.toString());
                }
        }
    }

    public static String readDeviceIdFromFile(Context context)
    {
        // Returns "" without permission but null when the file is missing or reading fails;
        // callers must treat both as absent.
        if (!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return "";
        }
        BufferedReader reader = null;
        try
        {
            File file = new File(sdkDirPath, ".deviceid");
            if (!file.exists()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
             reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // Reading stops at end of file (null) or at the first blank line; line breaks are
            // dropped, so "ab\ncd" becomes "abcd".
            while (!TextUtils.isEmpty(line)) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (Throwable error) {
            Flog.error("DataUtil", error.toString());
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    Flog.error("DataUtil", e.toString());
                }
        }
        return null;
    }

    /**
     * 获取应用的版本号和版本名称
     *
     * @return 应用的版本号和版本名称
     */
    public static String[] getVersionInfo() {
        // Refetches only while either entry is empty and an application exists; otherwise the
        // cached array is returned, possibly still holding nulls. Example: versionCode 12 is
        // stored as "12".
        if ((TextUtils.isEmpty(versionInfo[0]) || TextUtils.isEmpty(versionInfo[1])) &&
                null != GlobalData.getApplication()) {
            try {
                PackageInfo packageInfo = GlobalData.getApplication().getPackageManager().getPackageInfo(GlobalData.getApplication().getPackageName(), 0);
                versionInfo[0] = packageInfo.versionName;
                versionInfo[1] = packageInfo.versionCode + "";
            } catch (Exception e) {
                Flog.error("DataUtil", e.getMessage());
            }
        }
        return versionInfo;
    }

    /**
     * 获取包名
     */
    public static String getPackageName() {
        // Stays null while no application is available, and is retried on the next call.
        if (TextUtils.isEmpty(packageName) && GlobalData.getApplication() != null) {
            packageName = GlobalData.getApplication().getPackageName();
        }

        return packageName;
    }

    /**
     * 获取手机系统版本
     *
     * @return 手机系统版本
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     *
     * @return 手机型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }


    private static String getPrefString(Context context, String key)
    {
        // This file is separate from the channel preferences file.
        SharedPreferences sp = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    private static void putPrefString(Context context, String key, String value)
    {
        SharedPreferences sp = context.getSharedPreferences("all_in_sdk", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory value is visible to the next
        // getPrefString at once.
        sp.edit().putString(key, value).apply();
    }

    private static String getAndroidId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // Example: "0123456789abcdef" passes and yields "ANDROID_0123456789abcdef"; any other
        // length or a non-hex character returns null.
        if (isValidAndroidId(androidId, true)) {
            return "ANDROID_" + androidId;
        }
        return null;
    }

    /**
     * Either value of checkEmulator applies the same test: non-empty and exactly 16 hex
     * characters.
     */
    private static boolean isValidAndroidId(String androidId, boolean checkEmulator)
    {
        if (checkEmulator) {
            return !TextUtils.isEmpty(androidId) && hexIdPattern.matcher(androidId).find();
        }
        return !TextUtils.isEmpty(androidId) && hexIdPattern.matcher(androidId).find();
    }

    /**
     * The pattern is anchored at both ends, so find() only succeeds on a whole-string match.
     */
    private static final Pattern hexIdPattern = Pattern.compile("^[0-9a-fA-F]{16}$");

    private static String generateFallbackDeviceId()
    {
        String serial = android.os.Build.SERIAL;
        // Missing serials become "NA" so the id always has its second part.
        if (TextUtils.isEmpty(serial)) {
            serial = "NA";
        }
        try
        {
            // randomLong returns a value in [0, bound), and the two constants add up to
            // Long.MAX_VALUE, so the sum can't overflow; it is at least 2^60, so its hex form
            // always has 16 digits.
            long rand = randomLong(8070450532247928831L) + 1152921504606846976L;
            return String.format("ANDROID_%1$s_%2$s", new Object[] { Long.toHexString(rand), serial });
        } catch (Throwable e) {
        }
        // Reached only if the random path throws; the time-based hex keeps ids from different
        // installs apart.
        return String.format("ANDROID_%1$s_%2$s", new Object[] { "NA" + Long.toHexString(System.currentTimeMillis()), serial });
    }

    private static long randomLong(long max)
    {
        // ThreadLocalRandom.nextLong(bound) is used only from Lollipop on; older devices scale a
        // uniform double in [0, 1) to just under max instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextLong(max);
        }
        return (long)(new Random().nextDouble() * (max - 1L));
    }

    /**
     * 获取快手开放平台注册的AppId
     *
     * @return 快手开放平台注册的AppId
     */
    public static String getKwaiAppId() {
        // An empty configured value is never cached, so the config is read again on each call.
        if (TextUtils.isEmpty(kwaiAppId)) {
            kwaiAppId = getConfigProperty("kwai_app_id", "");
        }
        return kwaiAppId;
    }


    /**
     * 获取配置文件中某一项的值
     */
    public static String getConfigProperty(String key, String defaultValue) {
        String value = GlobalData.getDeveloperConfig().getProperty(key, defaultValue);
        // Falls back to defaultValue if the lookup yields null.
        return value == null ? defaultValue : value;
    }


    /**
     * 获取 app 的版本号
     */
    public static int getAppVersionCode() {
        // Returns 0 when the package lookup fails; getAppPackageInfo itself needs a non-null
        // application.
        PackageInfo info = getAppPackageInfo();
        if (info != null) {
            return info.versionCode;
        }
        return 0;
    }

    /**
     * 获取 app 的版本名称
     */
    public static String getAppVersionName() {
        PackageInfo info = getAppPackageInfo();
        if (info != null) {
            return info.versionName;
        }
        return "";
    }

    /**
     * 获取快手 did
     */
    public static String getKwaiDid() {
        // Returns the cached did; an empty result isn't cached, so a missing provider is queried
        // again on later calls.
        if (!TextUtils.isEmpty(kwaiDid)) {
            return kwaiDid;
        }
        if (GlobalData.getApplication() == null) {
            return "";
        }

        String did = queryKwaiDid(GlobalData.getApplication());
        if (!TextUtils.isEmpty(did)) {
            kwaiDid = did;
            return kwaiDid;
        }
        return "";
    }

    /**
     * Three gates, in order: the companion package is installed with a matching signature, its
     * meta-data level is positive, and only then is the content provider queried for the "did"
     * column of the first row.
     */
    private static String queryKwaiDid(Context context) {
        if (!isKwaiInstalledAndAuthorized(context)) {
            return null;
        } else if (getKwaiApiLevel(context) <= 0) {
            return null;
        } else {
            Uri uri = Uri.parse("content://" + "com.yxcorp.gifshow.authorization.authProvider" + "/data");
            String did = null;
            Cursor cursor = null;

            // Any exception from the query is swallowed and leaves did null, so callers see the
            // same result as "no row".
            try {
                cursor = context.getContentResolver().query(uri, new String[]{"did"}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    did = cursor.getString(cursor.getColumnIndex("did"));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return did;
        }
    }

    /**
     * 判断快手是否安装且签名正确
     */
    public static boolean isKwaiInstalledAndAuthorized(Context context) {
        // Installation is checked first so the signature lookup only runs for an installed
        // package.
        return isPackageInstalled(context, "com.smile.gifmaker") && checkKwaiSignature(context);
    }

    /**
     * 判断对方应用是否安装
     *
     * @param packageName 对方 APP 包名
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Returns false for a null context or empty name; NameNotFoundException leaves info null,
        // which also gives false.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return info != null;
        }
        return false;
    }

    /**
     * 检查快手应用是否有一个与内置签名一致的签名
     */
    public static boolean checkKwaiSignature(Context context) {
        Signature[] signatures = getPackageSignatures(context, "com.smile.gifmaker");
        if (signatures != null && signatures.length != 0) {
            // Passes if any one of the package's signatures matches; toCharsString gives the hex
            // form, and lowercasing it matches the lowercase constant.
            for (int i = 0; i < signatures.length; ++i) {
                String expected = "3082024f308201b8a00302010202044e269662300d06092a864886f70d0101050500306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f68653020170d3131303732303038343833345a180f32303636303432323038343833345a306b310b300906035504061302434e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f686530819f300d06092a864886f70d010101050003818d003081890281810093bce2a30779500e3a3160ce5b557f3fa34df50df25ac1ae38c181c8ad94e4709d00afbc532d27ccfd4a92c8f1bd5b19c1f04f37b8230020035e33eb39de2d482ad4c043f251fb08007cb3eac4a348e140a817784195f0fbafc7480c90f76ef966d220abd9c4ab3d246276c98ce6d77a7fcc4f451ae89eb387d9bff521898d970203010001300d06092a864886f70d0101050500038181001ce4eb9f42d76dfc4e0f5da07bc3efae2cf98b47a39790d35407f3aeb6b554cadd65e84c7252046b3ab72b2dfc86f0892e28fee3e6e4e801093e3a4f29bc560762d33839ceb29385583ded64548f245977d61925543dda7ac3d34e8153a88f9846f446ff96d4877ad808280bbd7c43b9bf5feea3dd8d6bd179bc8cf29f949163";
                if (expected.equals(signatures[i].toCharsString().toLowerCase())) {
                    return true;
                }
            }
            Log.e("Kwai Open Sdk", "Signature check failed.");
            return false;
        } else {
            Log.e("Kwai Open Sdk", "Get signature failed");
            return false;
        }
    }

    /**
     * 获取 app 的签名
     *
     * @param context 传入的 Context
     * @param packageName 需要获取的 app 的包名
     */
    public static Signature[] getPackageSignatures(Context context, String packageName) {
        // Needs a non-null context; GET_SIGNATURES is required for packageInfo.signatures to be
        // filled.
        if (packageName != null && packageName.length() != 0) {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("PackageUtil", e.getMessage());
                return null;
            }

            return packageInfo == null ? null : packageInfo.signatures;
        } else {
            return null;
        }
    }

    /**
     * Returns 0 when the package is missing, has no meta-data or lacks the key; queryKwaiDid
     * treats 0 or less as unsupported.
     */
    public static int getKwaiApiLevel(Context context) {
        int apiLevel = 0;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().
                    getApplicationInfo("com.smile.gifmaker", PackageManager.GET_META_DATA);
            final Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                apiLevel = bundle.getInt("authorizationSdkVersionNumber", 0);
            }
            Log.i("Kwai Open Sdk", "kwai api level is " + apiLevel);
            return apiLevel;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Kwai Open Sdk", "get kwai api level failed, " + e);
            return 0;
        }
    }

    /**
     * 获取 app 的 PackageInfo
     */
    private static PackageInfo getAppPackageInfo() {
        // Returns null when the app's own package can't be found, so callers check for null.
        PackageManager manager;
        PackageInfo info = null;
        manager = GlobalData.getApplication().getPackageManager();
        try {
            info = manager.getPackageInfo(GlobalData.getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Flog.error("DataUtil", "获取PackageInfo 信息错误" + e.getMessage());
        }

        return info;
    }

    /**
     * Channel keys share the "all_config_channel" file with the CDN map, IMEI flag and global
     * config, so a key equal to one of those names overwrites it.
     */
    public static String getChannelConfig(String key) {
        return getChannelPref(SP_ALL_CONFIG_CHANNEL, key);
    }

    private static String getChannelPref(String channelName, String key) {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(channelName, Activity.MODE_PRIVATE);
        // Missing keys read as "", never null.
        return sp.getString(key, "");
    }

    public static void putChannelConfig(String key, String value) {
        putChannelPref(SP_ALL_CONFIG_CHANNEL, key, value);
    }

    private static void putChannelPref(String channelName, String key, String value) {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(channelName, Activity.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }

    /**
     * dp 转 px
     */
    public static int dpToPx(Context context, float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest: 10dp at density 2.75
        // is 27.5 + 0.5 = 28.0, giving 28.
        return (int)(dp * scale + 0.5F);
    }


    /**
     * Picks the largest unit the size reaches: 1536 gives "1.50K", 3221225472 gives "3.00G", and 5
     * bytes gives "0.00K". String.format uses the default locale, so the decimal separator can be
     * a comma.
     */
    public static String formatFileSize(long size) {
        String fileSizeString;
        if (size >= 1024 * 1024 * 1024) {
            fileSizeString = String.format("%.2fG", size / (1024f * 1024 * 1024));
        } else if (size >= 1024 * 1024) {
            fileSizeString = String.format("%.2fM", size / (1024f * 1024));
        } else {
            fileSizeString = String.format("%.2fK", size / 1024f);
        }
        return fileSizeString;
    }

    public static void setGlobalConfig(String value) {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        // The key uses AllInSDKClient.getSdkVersion, not getSdkVersion in this class, so after
        // that version changes getGlobalConfig returns "" until a new value is set.
        sp.edit().putString(KEY_GLOBAL_CONFIG+ AllInSDKClient.getSdkVersion(), value).apply();
    }

    public static String getGlobalConfig() {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        return sp.getString(KEY_GLOBAL_CONFIG+ AllInSDKClient.getSdkVersion(), "");
    }

    /**
     * Read-modify-write of one JSON object stored as a string: stored {"a":"x"} plus put("b","y")
     * becomes {"a":"x","b":"y"}. Stored text that fails to parse is replaced by a fresh object,
     * dropping its old entries.
     */
    public static void putCdnDownloadItem(String key, String value) {
        JSONObject jsonObject;
        String cdnJson = getCdnDownloadJson();

        if (!TextUtils.isEmpty(cdnJson)) {
            try {
                jsonObject = new JSONObject(cdnJson);

            } catch (Exception e) {
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }

        // If put throws, the error is logged and the unchanged object is still written back.
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            Flog.error("DataUtil", e.getMessage());
        }
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        sp.edit().putString(KEY_CDN_DOWNLOAD, jsonObject.toString()).apply();
    }

    public static String getCdnDownloadJson() {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        return sp.getString(KEY_CDN_DOWNLOAD, "");
    }

    public static void clearCdnDownload() {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        // Stores "" instead of removing the key; getCdnDownloadJson returns "" in both cases.
        sp.edit().putString(KEY_CDN_DOWNLOAD, "").apply();
    }

    public static boolean hasUploadedImei() {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        // Defaults to false until markImeiUploaded has run once; nothing here resets it.
        return sp.getBoolean(KEY_HAS_UPLOAD_IMEI, false);
    }

    public static void markImeiUploaded() {
        SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_HAS_UPLOAD_IMEI, true).apply();
    }

    public static void removeCdnDownloadItem(String key) {
        JSONObject jsonObject;
        String cdnJson = getCdnDownloadJson();

        // An empty store is left untouched; a parse error is logged and the stored text stays as
        // it was.
        if (!TextUtils.isEmpty(cdnJson)) {
            try {
                jsonObject = new JSONObject(cdnJson);
                jsonObject.remove(key);

                SharedPreferences sp = GlobalData.getApplication().getSharedPreferences(SP_ALL_CONFIG_CHANNEL, Activity.MODE_PRIVATE);
                sp.edit().putString(KEY_CDN_DOWNLOAD, jsonObject.toString()).apply();
            }

            catch (Exception e) {
                Flog.error("DataUtil", e.getMessage());
            }
        }
    }

    /**
     * Kept only in memory: null until set and lost when the process ends.
     */
    public static void setCustomInfo(String content) {
        customInfo = content;
    }

    public static String getCustomInfo() {
        return customInfo;
    }


    /**
     * Null or empty means unresolved; only a non-empty id is cached, so failures are retried on
     * later calls.
     */
    private static String kanasDeviceId;
    public static String getKanasDeviceId() {
        if (TextUtils.isEmpty(kanasDeviceId)) {
            try {
                // The chain resolves the class by name, calls its static "get", then "getConfig"
                // on that result, then "deviceId" on the config; any exception, such as a missing
                // class, leaves the cache empty.
                Class clazz = Class.forName("com.kwai.kanas.Kanas");
                if (null != clazz) {
                    Object object = ReflectUtil.invokeMethodOnClass(clazz, null, "get", new Object[0]);
                    object = ReflectUtil.invokeMethodOnClass(clazz, object, "getConfig");
                    if (object != null) {
                        object = ReflectUtil.invokeMethod(object, "deviceId");
                        if (null != object && !TextUtils.isEmpty((String) object)) {
                            kanasDeviceId = (String) object;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return kanasDeviceId;
    }

    private static String imei;
    /**
     * getImei queries only once per process through this flag; volatile lets a set made on one
     * thread be seen by others.
     */
    private static volatile boolean imeiRequested = false;
    /**
     * Queries again whenever the cached value is empty, regardless of the flag, so it can fill in
     * a value that getImei's single attempt missed.
     */
    public static void updateImei() {
        if (TextUtils.isEmpty(imei)) {
            imei = NetworkUtil.getImeiFromGlobalContext();
            Flog.debug("imei", "update:" + imei);
        }
    }

    public static String getImei() {
        // The flag is set before the query, so a failed or empty first attempt is not repeated
        // here; only updateImei can fill the value later.
        if (TextUtils.isEmpty(imei) && !imeiRequested) {
            imeiRequested = true;
            imei = NetworkUtil.getImeiFromGlobalContext();
            Flog.debug("imei", "request with app start:" + imei);
        }
        return imei;
    }
    /**
     * Returns a hard-coded string; the global config keys use AllInSDKClient.getSdkVersion instead
     * of this method.
     */
    public static String getSdkVersion() {
        return "1.4.11";
    }

}
