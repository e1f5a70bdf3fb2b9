package com.kwai.opensdk.allin.internal.server;

/**
 * Declares no constants; AllInServer also treats 2009 as a user cancel.
 */
public interface CodeServer {
    /**
     * 登录请求错误码:
     * NETWORK_UNAVAILABLE = 1000;(无网络或网络异常 net error)
     * USER_CANCEL = 2007;用户取消 cancel by user
     * LOGIN_FAILED = 2010;(cp登录失败) result not 1
     * <p>
     * 支付错误码:
     * PAY_NEED_REAL_NAME_VERIFY = 3023; 需要实名
     */

    /**
     * 实名注册请求错误码:
     * REALNAME_SUCCESS = 0
     */
}
