/*
 * Requests permission to broadcast a live stream for a game id and token, and reports the outcome
 * to every registered live listener on the main thread. tryLaunch validates its inputs and then
 * fetches live info on a background thread with the anchor flag set. Code 1 is passed straight to
 * onSuccess. Any other response opens LiveActivity in anchor mode so the user can grant the
 * permission there. Input problems and an empty response are reported through onFail, and no page
 * is shown for them.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.common.LaunchTask;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.dispatch.PageManager;

import java.util.List;

/**
 * 发起直播请求
 */
public class GameLiveRequest extends LaunchTask {
    /**
     * Passed unchanged to the fetch and into the page intent; if either is empty, tryLaunch fails
     * with 1007 before any request is made.
     */
    private String gameId;
    private String gameToken;

    public GameLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    /**
     * Posts onFail to each live listener through a main-looper Handler, so callers on the worker
     * thread still reach the listeners on the UI thread; a null or empty list makes this a no-op.
     */
    public void notifyFail(final int code, final String message) {
        final List<ILiveListener> liveListeners = KwaiAPIFactory.getLiveListeners();
        if (liveListeners != null && liveListeners.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, message);
                    }
                });
            }
        }
    }

    /**
     * Uses the same delivery as notifyFail, but calls onSuccess with the granted info.
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        final List<ILiveListener> liveListeners = KwaiAPIFactory.getLiveListeners();
        if (liveListeners != null && liveListeners.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : liveListeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean tryLaunch(final Activity activity) {
        // The whole flow runs on a background thread because fetchLiveInfo blocks on the network.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(1007, " gameToken is null");
                    return;
                }
                // The activity must be alive both as the fetch context and as the host for the
                // page, so a finished or null activity fails with 1009 right away.
                if (activity == null || activity.isFinishing()) {
                    notifyFail(1009, "activity is finish or is null");
                    return;
                }

                // The last argument is true here, matching extra_is_anchor=true in the intent
                // below.
                LiveInfo liveInfo = LoginService.fetchLiveInfo(activity,
                        KwaiAPIFactory.getAppId(), gameId, gameToken, true);
                // Code 1 means the live info was granted without further steps. Any other code
                // falls through to the login page. No answer is -1000, as for a login.
                if (liveInfo == null) {
                    notifyFail(-1000, "response is null, network type "
                            + NetworkTypeUtil.getActiveNetworkType(activity));
                } else if (liveInfo.getCode() == 1) {
                    notifySuccess(liveInfo);
                } else {
                    // Page creation works with views, so it is switched onto the UI thread.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            try {
                                // The activity may finish while the fetch is running; the page is
                                // then dropped with only a log entry, and no listener is notified.
                                if (activity.isFinishing()) {
                                    LogUtil.logError("GameLiveRequest", "Please don't finish activity");
                                    return;
                                }
                                intent.putExtra("extra_game_id", gameId);
                                intent.putExtra("extra_game_token", gameToken);
                                // With true, LiveActivity shows the broadcast grant text, uses the
                                // live scopes and reports to ILiveListener, with 1008 on cancel.
                                intent.putExtra("extra_is_anchor", true);
                                LiveActivity liveActivity =
                                        new LiveActivity(activity, intent);
                                PageManager pageManager = PageManager.getInstance();
                                // Falls back to a new page stack bound to this activity when none
                                // exists yet.
                                if (pageManager == null) {
                                    pageManager = PageManager.createFor(activity);
                                }
                                pageManager.push(liveActivity);

                            } catch (ActivityNotFoundException e) {
                                LogUtil.logError("GameLiveRequest", "Kwai activity not found");
                            }
                        }
                    });
                }
            }
        });

        // Returns true as soon as the task is queued; success or failure is reported only through
        // the listeners.
        return true;
    }

    @Override
    public void cancel() {

    }
}
