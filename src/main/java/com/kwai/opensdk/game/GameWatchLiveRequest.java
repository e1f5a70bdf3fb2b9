/*
 * Requests permission to watch a live stream for a game id and token, and reports the result to
 * every registered watch-live listener on the main thread. tryLaunch checks its inputs and then
 * fetches live info on a background thread. A response with code 1 goes straight to the listeners.
 * Any other response opens LiveActivity in viewer mode, and that page finishes the grant. Input
 * errors and an empty response are reported as failure codes, and no page is shown for them.
 */
package com.kwai.opensdk.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.common.LaunchTask;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.live.LiveInfo;

import java.util.List;

/**
 * 观看直播
 */
public class GameWatchLiveRequest extends LaunchTask {

    /**
     * Both values are set once by the constructor and sent unchanged to the fetch and to the page;
     * if either is empty, tryLaunch reports 1010 without making a network call.
     */
    private String gameId;
    private String gameToken;

    public GameWatchLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    /**
     * Posts onWatchLiveError to each registered watch-live listener through a main-looper Handler,
     * so the listeners run on the UI thread even though this is called from the background task;
     * with a null or empty listener list nothing happens.
     */
    public void notifyFail(final int code, final String message) {
        final List<IWatchLiveListener> liveListeners = KwaiAPIFactory.getWatchLiveListeners();
        if (liveListeners != null && liveListeners.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : liveListeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWatchLiveError(code, message);
                    }
                });
            }
        }
    }

    /**
     * Uses the same main-thread delivery as notifyFail, handing the granted LiveInfo to
     * onLiveInfoReceived on each listener.
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        final List<IWatchLiveListener> liveListeners = KwaiAPIFactory.getWatchLiveListeners();
        if (liveListeners != null && liveListeners.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : liveListeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLiveInfoReceived(liveInfo);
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
        // The checks and the blocking fetch run off the calling thread, so tryLaunch returns
        // before any listener has been told anything.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(1010, " gameToken is null");
                    return;
                }

                // Checked before fetching because the activity serves both as the fetch context
                // and as the host of the page pushed later.
                if (activity == null || activity.isFinishing()) {
                    notifyFail(1012, "activity is finish or is null");
                    return;
                }

                // The final false argument matches extra_is_anchor=false below; GameLiveRequest
                // passes true for the broadcasting flow.
                LiveInfo liveInfo = LoginService.fetchLiveInfo(activity,
                        KwaiAPIFactory.getAppId(), gameId, gameToken, false);
                // Code 1 means the live info was granted without further steps. Any other code
                // falls through to the login page. No answer is -1000, as for a login.
                if (liveInfo == null) {
                    notifyFail(-1000, "response is null, network type "
                            + NetworkTypeUtil.getActiveNetworkType(activity));
                } else if (liveInfo.getCode() == 1) {
                    notifySuccess(liveInfo);
                } else {
                    // Building and pushing the page works with views, so this step is moved onto
                    // the UI thread.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            try {
                                // Checked again because the activity can finish while the network
                                // fetch runs; in that case the page is dropped with only a log
                                // entry, and no listener is notified.
                                if (activity.isFinishing()) {
                                    LogUtil.logError("GameWatchLiveRequest", "Please don't finish activity");
                                    return;
                                }
                                // LiveActivity.onNewIntent reads these extras back;
                                // extra_is_anchor=false selects the watch-live text, scopes,
                                // listeners and cancel code 1011 there.
                                intent.putExtra("extra_game_id", gameId);
                                intent.putExtra("extra_game_token", gameToken);
                                intent.putExtra("extra_is_anchor", false);
                                com.kwai.opensdk.live.LiveActivity kwaiActivityPage =
                                        new com.kwai.opensdk.live.LiveActivity(activity, intent);
                                PageManager pageManager = PageManager.getInstance();
                                // Reuses the page stack if one already exists, and otherwise
                                // creates one bound to this activity.
                                if (pageManager == null) {
                                    pageManager = PageManager.createFor(activity);
                                }
                                pageManager.push(kwaiActivityPage);
                            } catch (ActivityNotFoundException e) {
                                LogUtil.logError("GameWatchLiveRequest", "Kwai activity not found");
                            }
                        }
                    });
                }
            }
        });
        // True only means the background task was started; the outcome arrives later through the
        // listeners.
        return true;
    }

    @Override
    public void cancel() {

    }
}
