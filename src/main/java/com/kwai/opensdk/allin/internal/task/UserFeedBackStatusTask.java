/*
 * Asks a feedback endpoint whether a new reply exists and passes the has_new flag to every
 * listener from AllInFeedBackClient.getListeners. Lifecycle callbacks run the blocking query on
 * the dispatching thread, while requestStatusAsync runs it through ThreadUtil.runInBackground. A
 * query happens only with a non-empty game id and AllInFeedBackClient.isFeedBackEnabled true.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.json.JSONObject;

/**
 * <p>description:用户反馈状态查询Task
 */
public class UserFeedBackStatusTask extends TaskDispatchManager.DispatchTask {

    /**
     * Returns at once; listeners are then called from the background thread, not from the
     * caller's.
     */
    public void requestStatusAsync(){
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                fetchFeedbackStatus();
            }
        });

    }
    @Override
    public void onPause() {
        fetchFeedbackStatus();
    }

    @Override
    public void onForeground() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            fetchFeedbackStatus();
        }
    }

    @Override
    public void onNetworkAvailable() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            fetchFeedbackStatus();
        }
    }

    private void fetchFeedbackStatus() {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {return;}
        if (!AllInFeedBackClient.isFeedBackEnabled()){return;}
        Request request = OkHttpManager.newRequestBuilder()
                .get().url(buildStatusUrl()).build();
        try {
            Response response =
                    OkHttpManager.buildClient(null).newCall(request).execute();
            // On failure no listener is called, so each keeps whatever state it last received.
            if (response == null || !response.isSuccessful()) {
                if (response != null) {
                    Flog.error("UserFeedBackStatusTask", "获取是否有新通知失败:" + response.code() + " " + response.message());
                    response.close();
                }
                return;
            }
            String json = response.body().string();
            if (TextUtils.isEmpty(json)) {return;}
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optInt("result") == 1) {
                // A missing has_new reads as false, and false is delivered just as true is.
                boolean hasNew = jsonObject.optBoolean("has_new");
                for (AllInFeedBackListener listener : AllInFeedBackClient.getListeners()) {
                    listener.onNewReplyChange(hasNew);
                }
            }
        } catch (Exception e) {
            // An exception, including one thrown by a listener, stops the remaining listeners for
            // this query.
            Flog.error("UserFeedBackStatusTask", e.getMessage());
            Flog.logException(e);
        }
    }

    /**
     * app_id is appended without encoding, so the base URL must already end with a query
     * separator.
     */
    private static String buildStatusUrl() {
        return Constant.getFeedbackHasNewUrl() + "app_id=" + GlobalData.getDeveloperConfig().get("kwai_app_id");
    }
}
