/*
 * Pins how ErrorCodeUtils maps the channel's numeric login codes and its pay result strings to the
 * framework's codes, and how the message is built. The message puts the channel's own code in
 * brackets in front of the text, so the original code can still be seen after the mapping.
 */
package com.kwai.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodeUtilsTest {

    @Test
    public void loginCodesBecomeTheFrameworkOnesAndKeepTheChannelCodeInTheMessage() {
        assertEquals(2007, ErrorCodeUtils.toAllInErrorCode(1002));
        assertEquals(1005, ErrorCodeUtils.toAllInErrorCode(1001));
        assertEquals(1000, ErrorCodeUtils.toAllInErrorCode(-1000));
        assertEquals(2010, ErrorCodeUtils.toAllInErrorCode(1003));
        // 17 is not one of the mapped codes shown, and it lands on the same 2010 as 1003.
        assertEquals(2010, ErrorCodeUtils.toAllInErrorCode(17));
        assertEquals("[1002]login cancel by user", ErrorCodeUtils.toAllInMsg(1002, "login cancel by user"));
    }

    @Test
    public void payCodesBecomeTheFrameworkOnes() {
        assertEquals(3016, ErrorCodeUtils.toAllInPayErrorCode("NOT LOGIN"));
        // The pay mapping takes the code as a string, so "-1000" maps to the same 1000 as the
        // numeric -1000 does for login.
        assertEquals(1000, ErrorCodeUtils.toAllInPayErrorCode("-1000"));
        assertEquals(3004, ErrorCodeUtils.toAllInPayErrorCode("-1001"));
        // a gateway 119 is its number: only the order API's 119 asks for real-name (PayPlugin)
        assertEquals(119, ErrorCodeUtils.toAllInPayErrorCode("119"));
        assertEquals(3009, ErrorCodeUtils.toAllInPayErrorCode("unpaid"));
        assertEquals("[NOT LOGIN]user not login", ErrorCodeUtils.toAllInMsg("NOT LOGIN", "user not login"));
    }
}
