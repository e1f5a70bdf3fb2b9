package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;

/**
 * The game's screen: calls the SDK's public API and prints each callback.
 */
public class GameActivity extends Activity {

    static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllInSDKClient.init(new AllInInitListener() {
            @Override
            public void onFailed(int code, String message) {
                print("init onFailed " + code + " " + message);
            }

            @Override
            public void onSuccess(String msg) {
                print("init onSuccess " + msg);
            }

            @Override
            public boolean shouldRetry() {
                return false;
            }
        }, "example_cp_app_id", new int[]{1, 2});
        print("sdk version (channel) " + AllInSDKClient.getSdkVersion());
    }
}
