/*
 * Fetches the global options document at startup and exposes boolean flags read from the stored
 * copy. loadConfig needs a non-empty kwai_app_id and a connected network, blocks on a GET, and
 * only for a body with result 1 stores it and then calls TaskDispatchManager.dispatchRestore.
 * Every flag getter reparses the stored string and returns false when it is missing, unparsable or
 * lacks the key.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * description: 拉取全局配置相关接口， foreground,network change 不做配置变更
 */

public class ConfigTask extends TaskDispatchManager.DispatchTask {

    @Override
    public void onStartup() {
        Flog.verbose("ConfigTask", " onAppStartMainProcess, so load config");
        loadConfig();
    }

    private static void loadConfig() {
        if (TextUtils.isEmpty((String) GlobalData.getDeveloperConfig().get("kwai_app_id"))) {return;}
        if (!NetworkUtil.isConnected(GlobalData.getApplication())) {return;}
        // app_id is appended without encoding, so the options URL must already end with a query
        // separator.
        String url = Constant.getOptionsUrl() + "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id");
        Request.Builder request = OkHttpManager.newRequestBuilder()
                .get().url(url);
        try {
            Response response = OkHttpManager.buildClient(null).newCall(request.build()).execute();
            if (response != null && response.isSuccessful()) {
                try {
                    String json = response.body().string();
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject data = new JSONObject(json);
                        if (data.optInt("result") == 1) {
                            // Storing first means anything reading these flags during the restore
                            // dispatch sees the new values.
                            DataUtil.setGlobalConfig(json);
                            TaskDispatchManager.dispatchRestore();
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are only logged, leaving the previously stored config in
                    // place.
                    Flog.error("ConfigTask", e.getMessage());
                }
            } else if (response != null) {
                // A failed call is closed and changes nothing.
                response.close();
            }
        } catch (IOException e) {
            Flog.error("ConfigTask", e.getMessage());
        }
    }

    /**
     * Like the other flag getters, optBoolean gives false when the key is absent or its value is
     * not boolean-like.
     */
    public static boolean isCertForce() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("cert_force"); }
        return false;
    }

    public static boolean isCertRequired() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("cert_required"); }
        return false;
    }

    public static boolean isAntiAddiction() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("anti_addiction", false); }
        return false;
    }

    public static boolean isAntiAddictionCustomUi() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("anti_addiction_custom_ui", false); }
        return false;
    }

    public static boolean isAbTestEnabled() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("abtest_enable", false); }
        return false;
    }

    public static boolean isFeedbackEnabled() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("feedback_enable", false); }
        return false;
    }

    public static boolean isIdentifierCollectionEnabled() {
        JSONObject json = getConfigJson();
        if (json != null) { return json.optBoolean("identifier_collection", false); }
        return false;
    }

    /**
     * Parses on every call with no cache, so a config stored by loadConfig shows up on the next
     * flag read; returns null for an empty or invalid string.
     */
    private static JSONObject getConfigJson() {
        String json = DataUtil.getGlobalConfig();
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                Flog.error("ConfigTask", e.getMessage());
            }
        }
        return null;
    }
}
