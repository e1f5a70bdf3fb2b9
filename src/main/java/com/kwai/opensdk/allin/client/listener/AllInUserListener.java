/*
 * Account callbacks: login success and account change deliver an AccountModel, failure gives a
 * code and message, and cancel and logout carry nothing.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AccountModel;

public interface AllInUserListener {

    void onLoginSuccess(AccountModel model);

    void onLoginFailed(int errorCode, String errorMsg);

    void onLoginCancel();

    void onLogout();

    void onAccountChanged(AccountModel model);

}
