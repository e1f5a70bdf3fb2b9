/*
 * One method per level from verbose to error, each taking a tag and a message, so any backend can
 * receive the facade's calls.
 */
package com.kwai.opensdk.common.util;

/**
 * Log backend given to LogUtil.setLogger.
 */
public interface ILog {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
