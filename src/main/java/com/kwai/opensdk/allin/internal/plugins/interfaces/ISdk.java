/*
 * Declares the setup every channel SDK provides: initialization with the Application, an init
 * callback, channel and version strings.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

/**
 * sdk向导接口类，所有接入SDK必不可少的一些的抽象
 */

public interface ISdk {

    void initSDK(Application application);

    String getChannel();

    void onInit();

    String getVersion();


}
