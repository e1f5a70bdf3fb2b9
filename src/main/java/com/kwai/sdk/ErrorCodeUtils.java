/*
 * Static translations used when channel failures are forwarded to the framework. toAllInErrorCode
 * handles the integer login codes and toAllInPayErrorCode the string pay codes. Both toAllInMsg
 * overloads prefix the channel's own code to the message as "[code]msg".
 */
package com.kwai.sdk;

/**
 * Maps the codes the channel SDK reports (ILoginListener, IBindListener, IPayListener,
 * CertificationCallback) to the framework's, as AllInServer reads them: 2007 is a user cancel,
 * 1000 no network, 1005 no usable activity, 2010 a failed login; for pay 1000 no network, 3004
 * bad parameters, 3016 no user.
 * The channel's own code always stays in the message.
 */
final class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    /**
     * Login and switch-account failures.
     */
    static int toAllInErrorCode(int code) {
        // Only the three listed codes get a specific mapping; every other integer, including 0 and
        // negative values, becomes 2010.
        switch (code) {
            case 1002: // the login page was closed: cancel by user
                return 2007;
            case 1001: // the activity was finished or null
                return 1005;
            case -1000: // no answer from the sign-in service
                return 1000;
            default: // 1003 Kwai app unusable, 1004 refresh without a token, the service's results
                return 2010;
        }
    }

    /**
     * Pay failures: "NOT LOGIN" from PayStarter, "-1000" (no readable answer) and "-1001" (no
     * order) from GatewayPayActivity, otherwise the gateway service's result, passed on as a
     * number, as PayPlugin passes on the order API's codes.
     */
    static int toAllInPayErrorCode(String code) {
        // The fixed strings are checked first. Any other numeric string passes through unchanged,
        // for example "4002" gives 4002. Non-numeric text such as "ERR", and also null, throws
        // NumberFormatException and gives 3009.
        if ("NOT LOGIN".equals(code)) {
            return 3016;
        } else if ("-1000".equals(code)) {
            return 1000;
        } else if ("-1001".equals(code)) {
            return 3004;
        }
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 3009;
        }
    }

    /**
     * For example, (1002, "closed") gives "[1002]closed". A null code or msg is printed as "null".
     */
    static String toAllInMsg(Integer code, String msg) {
        return "[" + code + "]" + msg;
    }

    /**
     * Used for pay codes, which arrive as strings and keep their raw text, such as "NOT LOGIN".
     */
    static String toAllInMsg(String code, String msg) {
        return "[" + code + "]" + msg;
    }
}
