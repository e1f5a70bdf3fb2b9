/*
 * Declares the user-facing channel actions: login, a floating view shown or hidden per Activity,
 * real-name registration and method-support checks.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

public interface IUser {

    void login();

    boolean isMethodSupport(String method);

    void showFloat(Activity activity);

    void hideFloat(Activity activity);

    void realNameRegister();


}
