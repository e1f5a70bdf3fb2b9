/*
 * The backend sits in a volatile field. Each call copies it to a local before the null check, so a
 * concurrent setLogger cannot change it between the check and the use. The fallback path turns a
 * null message into "null" before android.util.Log sees it, while a custom ILog gets the message
 * unchanged, null included. The word-named methods are plain aliases of d, i and e.
 */
package com.kwai.opensdk.common.util;

import android.util.Log;

/**
 * Static log facade. Every call goes to the ILog given to setLogger, or to android.util.Log while
 * none is set. d/debug log at debug level, i/info/log at info level, e/error/logError at error
 * level.
 */
public final class LogUtil {

    private static volatile ILog logger;

    private LogUtil() {
    }

    /**
     * Passing null restores the android.util.Log fallback.
     */
    public static void setLogger(ILog log) {
        logger = log;
    }

    public static void d(String tag, String msg) {
        ILog log = logger;
        if (log != null) {
            log.d(tag, msg);
        } else {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        ILog log = logger;
        if (log != null) {
            log.i(tag, msg);
        } else {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        ILog log = logger;
        if (log != null) {
            log.e(tag, msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }
}
