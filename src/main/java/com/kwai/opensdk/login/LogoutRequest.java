/*
 * Sends a logout for the current game token on a background thread, while reporting itself as
 * unavailable and as not launched.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.LaunchTask;
import com.kwai.opensdk.service.LoginService;

public class LogoutRequest extends LaunchTask {

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean tryLaunch(Activity activity) {
        // KwaiAPIFactory.getGameToken() must return a token here; the values are read on the
        // calling thread before the background task starts.
        final String gameId = KwaiAPIFactory.getGameToken().getGameId();
        final String token = KwaiAPIFactory.getGameToken().getGameToken();
        final String appId = KwaiAPIFactory.getAppId();
        final Context context = KwaiAPIFactory.getContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LoginService.logout(context, appId, gameId, token);
            }
        });

        // Returns false even though the logout call has been started, and the result of
        // LoginService.logout is not passed on.
        return false;
    }

    @Override
    public void cancel() {

    }
}
