/*
 * Static helpers for an SDK: they read asset files as a string, a Properties object or a key-value
 * map, put values into JSON only when the inputs are usable, check the device and process, create
 * classes by name, look up the client IP over OkHttp, turn a content URI into a path, look up MIME
 * types and read manifest meta-data through GlobalData's application. The methods share no state
 * and need no call order. Most catch their failures, log them through Flog and return null or an
 * empty string instead of throwing.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInSdkUtil {
    // Reads an asset file into one string, joining lines without separators; null on failure.
    public static String readAssetString(Context context, String assetsName) {
        String str = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // Closing the outer BufferedReader in finally also closes this reader and the asset
            // stream; any failure, including a missing asset, leaves str null.
            inputStreamReader = new InputStreamReader(context.getAssets().open(assetsName));
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            str = sb.toString();
        } catch (Throwable e) {
            Flog.logException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    Flog.logException(e2);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e2) {
                    Flog.logException(e2);
                }
            }
        }
        return str;
    }

    /**
     * Loads standard Properties syntax from an asset using the platform default charset; any
     * failure, such as a missing asset or a malformed escape, is logged and gives null.
     */
    public static Properties readAssetProperties(Context context, String assetsName) {
        InputStreamReader inputStreamReader = null;
        try {
            Properties properties = new Properties();
            inputStreamReader = new InputStreamReader(context.getAssets().open(assetsName));
            properties.load(inputStreamReader);
            return properties;
        } catch (Throwable e) {
            Flog.logException(e);
            return null;
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e2) {
                    Flog.logException(e2);
                }
            }
        }
    }

    // Parses "key=value" lines of an asset file; lines without exactly one '=' are skipped.
    public static Map<String, String> readAssetMap(Context context, String assetsName) {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open(assetsName));
            bufferedReader = new BufferedReader(inputStreamReader);
            Map<String, String> map = new HashMap<>();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Trimming before and after the split means " key = value " stores "key" to
                // "value"; "a=b=c" splits into three parts and is dropped, and a repeated key
                // keeps the value from the later line.
                String[] vars = line.trim().split("=");
                if (vars.length == 2) {
                    map.put(vars[0].trim(), vars[1].trim());
                }
            }
            return map;
        } catch (Throwable e) {
            Flog.logException(e);
            // A read failure throws away the entries already parsed and returns null rather than a
            // partial map.
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    Flog.logException(e2);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e2) {
                    Flog.logException(e2);
                }
            }
        }
    }

    /**
     * Does nothing when json is null, key is judged empty by NoneUtil, or value is null; a
     * JSONException from put, such as for a non-finite number, is only printed, so callers cannot
     * tell that the key was skipped.
     */
    public static void putJsonValue(JSONObject json, String key, Object value) {
        if (json != null && NoneUtil.isNotEmpty(key) && value != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // A device without telephony and with at least a large screen layout.
    public static boolean isLargeScreen(Context context) {
        // Large and xlarge sizes pass.
        if (!isNonPhoneDevice(context) || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // A tablet with a radio reports a phone type and ends here too, as does any normal or
            // small screen layout.
            return false;
        }
        return true;
    }

    private static boolean isNonPhoneDevice(Context context) {
        // "phone" is Context.TELEPHONY_SERVICE. A missing
        // TelephonyManager counts as a phone, which makes isLargeScreen false.
        TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
        // Only PHONE_TYPE_NONE counts as a non-phone device; GSM, CDMA or SIP types return false.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Loads className with Class.forName and calls its no-argument constructor; returns null when
     * className is empty, when loading or construction throws anything, or when the object is not
     * an instance of target, logging the last two cases at debug level.
     */
    public static <T> T createInstance(String className, Class<T> target) {
        T ret = null;
        if (!TextUtils.isEmpty(className)) {
            try {
                Object obj = Class.forName(className).newInstance();
                if (target.isInstance(obj)) {
                    // The unchecked cast comes after the isInstance check, so it holds for target
                    // itself and for any subclass or implementation of it.
                    ret = (T) obj;
                } else {
                    Flog.debug("getImpl", "class error " + target + " / " + obj.getClass().getName());
                }
            } catch (Throwable th) {
                Flog.debug("getImpl", " instance class error,className: " + className);
            }
        }
        return ret;
    }

    // Asks the server for the client's IP; returns an empty string on failure.
    public static String fetchPayIp() {
        String url = "https://center-api.example/rest/w/game/center/pay/ip";
        Request.Builder requestBuilder = OkHttpManager.newRequestBuilder().get().url(url);
        try {
            // execute blocks the calling thread until the response arrives, so this must not be
            // called on the main thread, where Android rejects network calls.
            Response response = OkHttpManager.buildClient(null).newCall(requestBuilder.build()).execute();
            if (response != null && response.isSuccessful()) {
                String ip = response.body().string();
                // Quote marks and surrounding whitespace are removed, so a body sent as a JSON
                // string comes back as bare text; an empty body gives "".
                return TextUtils.isEmpty(ip) ? "" : ip.replaceAll("\"", "").trim();
            } else if (response != null) {
                // Only the failed response is closed here; on success, reading body().string()
                // consumes and closes the body.
                response.close();
            }
        } catch (Exception e) {
            Flog.error("AllinSdkUtil", e.getMessage());
            Flog.logException(e);
        }
        return "";
    }

    /**
     * A process whose name differs from the package name, such as a separate ":push" process,
     * returns false; a name that cannot be found counts as the main process.
     */
    public static boolean isMainProcess(Context context) {
        String pkgName = context.getPackageName();
        String processName = getCurrentProcessName(context);
        Flog.debug("AllInUtil", "processName:" + processName);
        if (processName == null || processName.equals(pkgName)) {
            return true;
        }
        return false;
    }

    private static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // "activity" is Context.ACTIVITY_SERVICE; the running-process list is scanned for this
        // pid, and no match or no ActivityManager gives null.
        ActivityManager am = (ActivityManager) context.getSystemService("activity");
        if (am != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Queries the content resolver for the "_data" column of uri and reads the first row; a null
     * cursor or any exception while reading that row ends in the catch, which logs the URI and
     * returns null.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        String path = null;
        String[] projection = new String[]{"_data"};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(projection[0]));
            return path;
        } catch (Exception e) {
            Log.e("AllInSdkUtil", "error parse uri:" + (uri != null ? uri.toString() : ""));
            return path;
        } finally {
            if (cursor != null) {
                // The cursor is closed on both paths, after the return value has already been
                // chosen.
                cursor.close();
            }
        }
    }

    public static String getMimeType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // The extension is the text after the last match of the searched character; when there is
        // no match, lastIndexOf returns -1 and the whole name is looked up.
        // getMimeTypeFromExtension returns null for an unknown extension, so callers can receive
        // either "" or null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(46) + 1));
    }

    /**
     * Reads an application meta-data entry from the manifest of the app's own package; returns
     * null when GlobalData has no application or package manager, or when the package lookup
     * throws NameNotFoundException.
     */
    public static String getMetaData(String key) {
        if (GlobalData.getApplication() == null) {
            return null;
        }
        PackageManager packageManager = GlobalData.getApplication().getPackageManager();
        if (packageManager == null) {
            return null;
        }
        String value = null;
        try {
            // Without GET_META_DATA, metaData is not filled in.
            // A missing key gives null; String.valueOf turns numbers or booleans into their text
            // form.
            Bundle metaData = packageManager.getApplicationInfo(GlobalData.getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(key)) {
                value = String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }
}
