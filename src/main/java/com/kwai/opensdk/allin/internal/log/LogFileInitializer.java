/*
 * Second file log, for lines passed with their own tag, kept under the game directory instead of
 * the SDK directory. Its age and total size limits come from LogConfig when an instance exists.
 * Lines logged before init are queued as level, tag and message and written in order when init
 * runs. It takes the Flog.class lock, so its queue and Flog's are guarded by one monitor.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.kwai.opensdk.allin.client.LogConfig;
import com.kwai.opensdk.allin.internal.log.file.FileLogConfig;
import com.kwai.opensdk.allin.internal.log.file.FileLogWriter;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class LogFileInitializer {

    private static List<Object[]> pendingLogs;
    private static FileLogWriter fileLogger;
    private static boolean initialized = false;

    static {
        pendingLogs = new ArrayList<>(2);
    }

    public static void init(Application app, Context context) {
        initFileLogger(app);
    }

    private static void initFileLogger(Context context) {
        FileLogConfig config = new FileLogConfig(DataUtil.getGameDir(context), context.getPackageName());
        // Default when there is no LogConfig: one week in milliseconds.
        config.setMaxAge(LogConfig.getInstance()!=null?LogConfig.getInstance().getMaxAge():7L * 24 * 3600 * 1000l);   //最原始文件 1周期限
        // 3 * 12 * 1024 * 1024 = 37,748,736 bytes (36 MiB) per file, also the default total cap.
        config.setMaxFileSize(3 * 12 * 1024 * 1024);
        config.setMaxFileCount(2);  //最原始文件 2个
        config.setMaxTotalSize(LogConfig.getInstance()!=null?LogConfig.getInstance().getMaxSize():3 * 12 * 1024 * 1024);//最原始文件总共最大 36M
        config.setDebugEnabled(Log.isLoggable("All_", Log.DEBUG));

        fileLogger = new FileLogWriter(config, context, false);
        // Set before flushPending, which writes only when the flag is true.
        initialized = true;
        flushPending();
    }

    /**
     * Writes a line to the game log as given; until init runs, lines are queued and written by
     * flushPending.
     */
    public static void log(ILog.LogLevel level, String tag, String msg) {
        if (!initialized) {
            synchronized (Flog.class) {
                pendingLogs.add(new Object[]{level, tag, msg});
            }
        } else {
            writeLog(level, tag, msg);
        }
    }

    /**
     * Unlike Flog, the caller's tag is kept; ASSERT is written at info level, and nothing is
     * written without a writer.
     */
    private static void writeLog(ILog.LogLevel level,String tag, String msg) {
        if (fileLogger == null) {
            return;
        }
        switch (level) {
            case VERSION:
                fileLogger.verbose(tag, msg);
                break;
            case INFO:
                fileLogger.info(tag, msg);
                break;
            case DEBUG:
                fileLogger.debug(tag, msg);
                break;
            case WARN:
                fileLogger.warn(tag, msg);
                break;
            case ERROR:
                fileLogger.error(tag, msg);
                break;
            case ASSERT:
                fileLogger.info(tag, msg);
                break;
        }
    }

    private static void flushPending() {
        synchronized (Flog.class) {
            if (initialized && pendingLogs != null && pendingLogs.size() > 0) {
                for (Object[] objects : pendingLogs) {
                    // String.valueOf turns a null tag or message into the text null.
                    writeLog((ILog.LogLevel)objects[0], String.valueOf(objects[1]), String.valueOf(objects[2]));
                }
                pendingLogs.clear();
            }
        }
    }
}
