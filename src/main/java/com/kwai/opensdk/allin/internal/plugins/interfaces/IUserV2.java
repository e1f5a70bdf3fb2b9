/*
 * Declares the listener-based user contract: a first login that reports through AllInUserListener
 * and returns a boolean, switching login type, binding accounts, token refresh and closing the
 * floating view.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;

/**
 * 用户向导接口类
 */

public interface IUserV2 {
    /**
     * 首次login，必须保证回调的方法中是在主线程
     */

    boolean login(AllInUserListener allInUserListener, UserType.Login mainType, boolean enableSwitchAccount);

    void switchLogin(UserType.Login selectType);

    void closeFloat();

    /**
     * 绑定账户, 只绑定默认的登入类型
     */
    boolean bind();


    /**
     * Lets a caller check whether a given login type can run without UI before it tries one.
     */
    boolean isSupportLoginWithoutUi(UserType.Login login);

    /**
     * 绑定登录类型
     */
    boolean bind(UserType.Login loginType);

    boolean refreshToken(AllInUserListener allInUserListener);

}
