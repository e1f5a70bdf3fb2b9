package com.kwai.opensdk.login.request;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.request.app.AppLoginRequest;
import com.kwai.opensdk.login.request.h5.H5LoginIntentRequest;
import com.kwai.opensdk.login.request.h5.H5LoginRequest;

public class KwaiLoginRequest {

    private String scope;
    private String state;
    private String responseType;
    private KwaiLoginType loginType;
    private String command;

    public KwaiLoginRequest(String scope, String state, String responseType, KwaiLoginType loginType) {
        // The H5 default is replaced below by the argument, so the type passed in is the one kept,
        // even when it is null.
        this.loginType = KwaiLoginType.H5;
        this.scope = scope;
        this.state = state;
        this.responseType = responseType;
        this.loginType = loginType;
    }

    /**
     * The command is handed on to the app or H5 request; the four-argument constructor leaves it
     * null, which H5LoginRequest treats as keeping its default tag.
     */
    public KwaiLoginRequest(String scope, String state, String responseType, KwaiLoginType loginType, String command) {
        this.loginType = KwaiLoginType.H5;
        this.scope = scope;
        this.state = state;
        this.responseType = responseType;
        this.loginType = loginType;
        this.command = command;
    }

    /**
     * Writes the request fields into the caller's bundle; the APP path also records the activity's
     * package as the calling package. Any other login type returns with the bundle untouched.
     */
    public void dispatchLogin(final Activity activity, Bundle bundle)
    {
        switch (this.loginType)
        {
            case APP:
                AppLoginRequest request = new AppLoginRequest(this.scope,this.state,this.responseType,this.command);
                request.setCallingPackage(activity.getPackageName());
                request.fillBundle(bundle);
                break;
            case H5:
                H5LoginRequest h5LoginRequest = new H5LoginRequest(this.scope,this.state,this.responseType,this.command);
                h5LoginRequest.fillBundle(bundle);
                break;
            default:
                return;
        }
    }

    /**
     * Returns true at once; the launch happens later on the UI thread. A null or finishing
     * activity, or a type other than APP or H5, does nothing and reports nothing.
     */
    public boolean login(final Activity activity)
    {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null&&!activity.isFinishing())
                {
                    if (KwaiLoginRequest.this.loginType.equals(KwaiLoginType.APP))
                    {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("kwai://authorization"));
                        Bundle bundle = new Bundle();
                        KwaiLoginRequest.this.dispatchLogin(activity,bundle);
                        intent.putExtras(bundle);
                        try
                        {
                            // Checked again just before launching; a finishing activity only logs
                            // an error and starts nothing.
                            if (activity.isFinishing())
                            {
                                LogUtil.e("GameKwaiLoginRequest","Please don't finish activity");
                                return;
                            }else{
                                // Uses request code 0; the fade-in animation id is looked up by
                                // resource name, with no exit animation.
                                activity.startActivityForResult(intent,0);
                                activity.overridePendingTransition(ResourceUtil.getAnimId(activity, "kwai_fade_in"),0);
                            }

                        }catch (ActivityNotFoundException e)
                        {
                            // When no installed activity handles the kwai URI, the error is only
                            // logged and the caller gets no failure callback.
                            LogUtil.e("GameKwaiLoginRequest","Kwai activity not found");
                            return;
                        }
                    } else if (KwaiLoginRequest.this.loginType.equals(KwaiLoginType.H5))
                    {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        KwaiLoginRequest.this.dispatchLogin(activity,bundle);
                        intent.putExtras(bundle);
                        BaseActivityPage page = new H5LoginIntentRequest(activity,intent);
                        // Request code 1000 matches the extra_request_code that H5LoginRequest
                        // writes into the bundle.
                        page.setRequestCode(1000);
                        PageManager manager = PageManager.getInstance();
                        // Reuses the existing page manager when there is one; otherwise a manager
                        // is created for this activity before the page is pushed.
                        if(manager == null){
                            manager = PageManager.createFor(activity);
                        }
                        manager.push(page);
                    }
                }
            }
        });
        return true;
    }
}
