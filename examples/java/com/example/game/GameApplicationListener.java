/*
 * Records each forwarded Application callback as a short label in a shared list and echoes it to
 * standard output, so a test can check which callbacks arrived and in what order.
 */
package com.example.game;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named in the game's manifest (Application_SDK, Application_GAME): the SDK creates it and
 * forwards the Application's callbacks.
 */
public class GameApplicationListener implements IApplicationListener {
    /**
     * Static and never cleared here, so it collects labels from every instance in the process; the
     * copy-on-write list lets callbacks on any thread add while a test iterates it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private void print(String call) {
        calls.add(call);
        System.out.println("[app listener] " + call);
    }

    @Override
    public void onAttachBaseContext(Context base) {
        print("onAttachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is the Configuration int constant, so the label reads like
        // "onConfigurationChanged 1".
        print("onConfigurationChanged " + newConfig.orientation);
    }

    @Override
    public void onCreate() {
        print("onCreate");
    }

    @Override
    public void onApplicationCreate(Application application) {
        // The simple class name tells which Application was handed over, e.g. "onApplicationCreate
        // GameApplication" for a plain GameApplication.
        print("onApplicationCreate " + application.getClass().getSimpleName());
    }
}
