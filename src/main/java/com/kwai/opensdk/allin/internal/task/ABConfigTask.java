/*
 * Loads A/B test settings from a remote endpoint and from two stored copies, then hands each
 * setting to the first handler in abTests whose acceptsType matches that setting's policy. All
 * three sources go through applyConfig, whose mode picks the handler call: 0 for a fresh remote
 * result (onValueChanged), 1 for the global stored copy (storeValue) and 2 for the per-game stored
 * copy (onValueCommitted). A successful fetch writes the response under both keys before applying
 * it, so onStartup can later read the global copy without network. onPause fetches and then loads
 * the per-game copy, so the same settings reach handlers in mode 0 and then mode 2.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.abtest.handler.AbConfigDataHandler;
import com.kwai.opensdk.allin.internal.abtest.handler.CacheDataHandler;
import com.kwai.opensdk.allin.internal.abtest.handler.DataHandler;
import com.kwai.opensdk.allin.internal.abtest.handler.SessionDataHandler;
import com.kwai.opensdk.allin.internal.abtest.handler.StorageDataHandler;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述: ABTest tasks
 *
 */

public class ABConfigTask extends TaskDispatchManager.DispatchTask {

    /**
     * Created eagerly when the class loads, so the private constructor builds the handler list
     * only once.
     */
    private static ABConfigTask INSTANCE = new ABConfigTask();
    /**
     * Order matters: applyConfig stops at the first handler that accepts a policy, so an earlier
     * handler shadows any later one that accepts the same value.
     */
    List<DataHandler> abTests;

    private ABConfigTask() {
        abTests = new ArrayList<>();
        abTests.add(new AbConfigDataHandler());
        abTests.add(new SessionDataHandler());
        abTests.add(new CacheDataHandler());
        abTests.add(new StorageDataHandler());
    }

    public static ABConfigTask getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks the calling thread on execute; nothing is stored or applied unless
     * ConfigManager.isAbTestEnabled is true, the call succeeds and the body's result field is 1.
     */
    private void fetchRemoteConfig() {
        if (!ConfigManager.isAbTestEnabled()) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("app_id", (String) GlobalData.getDeveloperConfig().get("kwai_app_id"));
        param.put("game_id", AllInSDKClient.getGameId());
        param.put("game_token", UserPlugin.getInstance().getAccountToken());
        Request.Builder request = OkHttpManager.newRequestBuilder()
                .get().url(OkHttpManager.buildUrl(Constant.getAbTestUrl(), param));
        String abtest_config = null;
        try {
            Response response =
                    OkHttpManager.buildClient(null).newCall(request.build()).execute();
            // body().string() reads the whole body and closes it, so only the failure branch needs
            // an explicit close.
            if (response != null && response.isSuccessful()) {
                abtest_config = response.body().string();
            } else if (response != null) {
                Flog.error("ABConfigManager", "拉取配置失败:" + response.code() + "  " + response.message());
                response.close();
            }
            if (!TextUtils.isEmpty(abtest_config)) {
                JSONObject configJson = new JSONObject(abtest_config);
                // Both keys get the same text: AB_<gameId> is read by loadCachedConfig and the
                // global key by loadPreferenceConfig; for game id 123 the first key is AB_123.
                if (configJson.optInt("result") == 1) {
                    DataUtil.putChannelConfig(String.format("AB_%s", AllInSDKClient.getGameId()), abtest_config);
                    DataUtil.putChannelConfig("PF_KET_AB_TEST_GLOABL_CONFIG", abtest_config);
                    applyConfig(configJson, 0);
                }
            }
        } catch (Exception e) {
            Flog.error("ABConfigManager", e.getMessage());
            Flog.logException(e);
        }
    }

    private void loadPreferenceConfig() {
        String abtest_config = DataUtil.getChannelConfig("PF_KET_AB_TEST_GLOABL_CONFIG");
        if (TextUtils.isEmpty(abtest_config)) { return; }
        try {
            JSONObject configJson = new JSONObject(abtest_config);
            applyConfig(configJson, 1);
        } catch (Exception e) {
            Flog.error("ABConfigManager", e.getMessage());
        }
    }

    /**
     * The key is built from the game id at call time, so this finds only a copy saved while that
     * same id was set.
     */
    private void loadCachedConfig() {
        String abtest_config = DataUtil.getChannelConfig(String.format("AB_%s", AllInSDKClient.getGameId()));
        if (TextUtils.isEmpty(abtest_config)) { return; }
        try {
            JSONObject configJson = new JSONObject(abtest_config);
            applyConfig(configJson, 2);
        } catch (Exception e) {
            Flog.error("ABConfigManager", e.getMessage());
        }
    }

    private void applyConfig(JSONObject configJson, int type) {
        if (configJson == null || configJson.optInt("result") != 1) { return; }
        try {
            // A missing or non-object config, or any entry that is not an object, throws from
            // getJSONObject and ends the whole pass; entries dispatched before it stay applied.
            JSONObject configs = configJson.getJSONObject("config");
            if (configs == null) { return; }
            Iterator<String> keys = configs.keys();
            outer:
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = configs.getJSONObject(key);
                Object value = item.opt("value");
                // A missing policy reads as 0; a setting that no handler accepts is skipped.
                int policyType = item.optInt("policy");
                for (DataHandler handler : abTests) {
                    if (handler.acceptsType(policyType)) {
                        // Each labeled continue moves on to the next setting, so at most one
                        // handler sees a setting, and an unknown mode dispatches nothing.
                        switch (type) {
                            case 0: handler.onValueChanged(key, value); continue outer;
                            case 1: handler.storeValue(key, value); continue outer;
                            case 2: handler.onValueCommitted(key, value); continue outer;
                            default: continue outer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Flog.error("ABConfigManager", e.getMessage());
        }
    }

    /**
     * Because the fetch writes the per-game key first, loadCachedConfig commits the fresh response
     * when the fetch succeeded and the older stored copy otherwise.
     */
    @Override
    public void onPause() {
        Flog.verbose("ABConfigManager", " onLoginSuccess ,so loadConfig from server then load server local");
        fetchRemoteConfig();
        loadCachedConfig();
    }

    @Override
    public void onForeground() {
        // Only the remote fetch runs here, so handlers get onValueChanged without a following
        // onValueCommitted.
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.verbose("ABConfigManager", " onForgroundMainProcess ,so loadConfig from server");
            fetchRemoteConfig();
        }
    }

    @Override
    public void onNetworkAvailable() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.verbose("ABConfigManager", " onNetworkConnectMaiProcess ,so loadConfig from server");
            fetchRemoteConfig();
        }
    }

    /**
     * Reads only the global stored copy, so startup needs neither a network call nor a game id.
     */
    @Override
    public void onStartup() {
        Flog.verbose("ABConfigManager", " onAppStartMainProcess ,so loadConfig from local");
        loadPreferenceConfig();
    }
}
