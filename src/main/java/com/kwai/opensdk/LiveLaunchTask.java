/*
 * Opens the in-SDK live page for a game on top of the given activity when run. The caller fills
 * the activity, game id and token fields before running it; the task then packs the id and token
 * into an intent and pushes a LiveActivity onto a PageManager, creating one for the activity if
 * none exists.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.live.LiveActivity;

class LiveLaunchTask implements Runnable {
    Activity activity;

    String gameId;
    String gameToken;

    @Override
    public void run() {
        try {
            // A null or finishing activity stops the task after logging, with no page pushed.
            if (activity == null || activity.isFinishing()) {
                LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Please don't finish activity");
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("extra_game_id", gameId);
            intent.putExtra("extra_game_token", gameToken);
            LiveActivity liveActivity = new LiveActivity(activity, intent);

            PageManager pageManager = PageManager.getInstance();
            // Reuses the existing PageManager instance and only creates one bound to this activity
            // when none exists yet.
            if (pageManager == null) {
                pageManager = PageManager.createFor(activity);
            }
            pageManager.push(liveActivity);
        } catch (ActivityNotFoundException ne) {
            LogUtil.e("com.kwai.opensdk.KwaiAPIV2", "Kwai activity not found");
        }

    }
}
