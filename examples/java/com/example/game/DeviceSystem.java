package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.kwai.opensdk.HandlerRouteActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.PageManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.KwaiApp;
import stubs.StubServer;

/**
 * Plays what the system and the other apps of a device do where Robolectric does not: the
 * activities the SDK starts are started (its handler activity sees the calling package Android
 * gives: the starter's for a start for a result, none otherwise), the Kwai app stand-in answers
 * kwai://authorization, and the H5 authorize page is loaded from the stand-in and its redirect
 * handed to the page's WebViewClient.
 */
public final class DeviceSystem {

    private DeviceSystem() {
    }

    /** Starts every activity asked for so far; returns what was started, for printing. */
    public static List<String> followStartedIntents(Activity any, KwaiApp kwai) {
        List<String> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Each call pops one recorded start; the loop stops when the shadow's queue is empty, so
        // starts made while following are also handled in this same call.
        while ((next = shadowOf(any).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            // A request code of 0 or more marks a start for a result, so only then is the starting
            // activity's package kept as caller; a negative code leaves caller null.
            String caller = next.requestCode >= 0 ? any.getPackageName() : null;
            // The authorization is answered only when a KwaiApp was passed. Its reply intent
            // replaces the original, and KwaiApp.PACKAGE becomes the caller, so the handler below
            // sees the app as its starter.
            if (KwaiApp.AUTHORIZATION.equals(intent.getDataString()) && kwai != null) {
                started.add("kwai app " + intent.getStringExtra("kwai_command"));
                intent = kwai.reply(intent);
                caller = KwaiApp.PACKAGE;
            }
            // Matching the class-name suffix catches the handler in whatever package it sits;
            // every other intent is only listed as not followed.
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(".kwai.KwaiHandlerActivity")) {
                started.add("handler " + intent.getStringExtra("kwai_command"));
                ActivityController<HandlerRouteActivity> handler = Robolectric.buildActivity(HandlerRouteActivity.class, intent);
                if (caller != null) {
                    // The calling activity is set on the shadow before create() so that it is
                    // already in place when the handler's onCreate runs.
                    shadowOf(handler.get()).setCallingActivity(new ComponentName(caller, caller + ".Caller"));
                }
                handler.create();
            } else {
                started.add("not followed " + intent);
            }
        }
        return started;
    }

    /** Loads the authorize page the top page shows from the stand-in and hands its redirect on. */
    public static String playAuthorizePage(Activity activity, StubServer stub) throws Exception {
        WebView web = (WebView) ResourceUtil.findChildViewByName(activity,
                PageManager.getInstance().peek().getView(), "webview");
        // Only getFile() (path plus query) of the loaded URL is kept and appended to the stub's
        // base URL, so a page on any host is answered by the local server.
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(stub.url() + page.getFile()).openConnection();
        // Redirects are not followed, so the 3xx answer itself is read and its Location header
        // kept.
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // The client sees the redirect as if the WebView were navigating to it; the same URL is
        // returned to the caller for printing.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        return redirect;
    }
}
