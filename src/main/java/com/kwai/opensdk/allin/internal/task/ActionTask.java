/*
 * Polls an action list and routes each named action to its registered ActionHandler, with
 * upload_log bound to LogReportManager.LogReportListener. With result 1, handlers whose action is
 * present get onActionReceived with that action's value and the others get onActionRemoved; every
 * other outcome after the game id check ends in onActionError for each handler. Lifecycle
 * callbacks call fetchActions directly on the dispatching thread.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.LogReportManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ActionTask extends TaskDispatchManager.DispatchTask  {

    /**
     * Callbacks a handler receives from one poll: the action's value, its absence from a valid
     * list, or a failed poll.
     */
    public interface ActionHandler {
        void onActionReceived(Object value);

        void onActionRemoved();

        void onActionError();
    }

    private Map<String, ActionHandler> actionHandlers;

    public ActionTask() {
        actionHandlers = new HashMap<>(1);
        actionHandlers.put("upload_log", new LogReportManager.LogReportListener());
    }

    /**
     * Returns without calling any handler when the game id is empty; otherwise blocks on execute.
     */
    private void fetchActions() {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) { return; }
        Request.Builder request = OkHttpManager.newRequestBuilder()
                .get().url(buildActionUrl());
        try {
            Response response = OkHttpManager.buildClient(null)
                    .newCall(request.build()).execute();
            if (response != null && response.isSuccessful()) {
                String json = response.body().string();
                Flog.verbose("ActionManager", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("result") == 1) {
                        JSONObject actionJson = jsonObject.getJSONObject("actions");
                        if (actionJson != null) {
                            // A copy of the registered names; each name seen in the response is
                            // removed, so what remains is the set of absent actions. Example:
                            // actions {} leaves upload_log, whose handler then gets
                            // onActionRemoved.
                            Set<String> actionTypes = new HashSet<>(actionHandlers.keySet());
                            Iterator<String> iterator = actionJson.keys();
                            while (iterator.hasNext()) {
                                String action = iterator.next();
                                // Names with no registered handler are ignored.
                                if (!TextUtils.isEmpty(action) && actionHandlers.get(action) != null) {
                                    actionHandlers.get(action).onActionReceived(actionJson.opt(action));
                                }
                                actionTypes.remove(action);
                            }
                            for (String missingAction : actionTypes) {
                                if (actionHandlers.get(missingAction) != null) {
                                    actionHandlers.get(missingAction).onActionRemoved();
                                }
                            }
                        }
                        // Returning here skips the error loop below; a result other than 1 falls
                        // through to it.
                        return;
                    }
                } catch (Exception e) {
                    // This also catches exceptions thrown by a handler, so handlers already
                    // notified can then receive onActionError as well.
                    Flog.error("ActionManager", e.getMessage());
                }
            } else if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            Flog.error("ActionManager", e.getMessage());
        }
        // no valid action list received: notify every handler
        for (String key : actionHandlers.keySet()) {
            if (actionHandlers.get(key) != null) {
                actionHandlers.get(key).onActionError();
            }
        }
    }


    /**
     * app_id is appended without encoding, so the base URL must already end with a query
     * separator.
     */
    private static String buildActionUrl() {
        return Constant.getUserStatusUrl() + "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id");
    }

    @Override
    public void onPause() {
        Flog.verbose("ActionManager", " onLoginSuccess , so reload action");
        fetchActions();
    }

    @Override
    public void onForeground() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.verbose("ActionManager", " onForgroundMainProcess  ,so reload action");
            fetchActions();
        }

    }

    @Override
    public void onNetworkAvailable() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.verbose("ActionManager", " onNetworkConnectMaiProcess, so reload action");
            fetchActions();
        }
    }
}
