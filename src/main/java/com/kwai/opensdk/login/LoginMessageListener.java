package com.kwai.opensdk.login;

/**
 * A single-method callback that receives a LoginMessage.
 */
public interface LoginMessageListener {
    void onLogin(LoginMessage loginMessage);
}
