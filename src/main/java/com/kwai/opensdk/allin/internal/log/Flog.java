/*
 * Static logging facade for the SDK. Lines go to a size- and age-limited file under the SDK
 * directory, and lines logged before init are queued until the file writer exists. Events, login
 * and reports are forwarded to the LogDispatcher that init sets; before init those forwards do
 * nothing. init must therefore run before onAppCreate and startup.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.face.IReportData;
import com.kwai.opensdk.allin.internal.log.file.FileLogConfig;
import com.kwai.opensdk.allin.internal.log.file.FileLogWriter;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Flog {

    private static ILog logger;
    /**
     * Lines logged before the file writer exists, stored as level and already-joined text; guarded
     * by the Flog.class lock, which LogFileInitializer also takes for its own queue.
     */
    private static List<Pair<ILog.LogLevel, String>> pendingLogs;
    private static FileLogWriter fileLogger;
    private static boolean initialized = false;

    static {
        pendingLogs = new ArrayList<>(2);
    }

    /**
     * The dispatcher is set and the file writer created, with its queue flushed, before the
     * game-side log initializer runs.
     */
    public static void init(Application app, Context context) {
        logger = LogDispatcher.getInstance();
        initFileLogger(app);
        LogFileInitializer.init(app, context);
    }

    private static void initFileLogger(Context context) {
        FileLogConfig config = new FileLogConfig(DataUtil.getSdkDir(context), context.getPackageName());
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week.
        config.setMaxAge(7 * 24 * 3600 * 1000l);   //最原始文件 1周期限
        // 3 * 5 * 1024 * 1024 = 15,728,640 bytes (15 MiB) per file, the same as the total cap
        // below.
        config.setMaxFileSize(3 * 5 * 1024 * 1024);
        config.setMaxFileCount(2);  //最原始文件 2个
        // Debug output follows the Android log property for the tag All_ at DEBUG level.
        config.setDebugEnabled(Log.isLoggable("All_", Log.DEBUG));
        config.setMaxTotalSize(15 * 1024 * 1024);//最原始文件总共最大 15M

        fileLogger = new FileLogWriter(config, context, true);
        // The flag must be set before flushPending, which writes nothing while it is false.
        initialized = true;
        flushPending();
    }

    public static void login() {
        if (logger != null) {
            logger.onLogin(AllInSDKClient.getGameId());
        }
    }

    public static void onAppCreate(Application application, String appName) {
        if (logger != null) {
            logger.onAppCreate(application, appName);
        }
    }

    /**
     * Hands the Application to LogDispatcher, which installs the crash handler and starts each
     * backend, then reports any stored crash record off the calling thread.
     */
    public static void startup(Application application) {
        if (logger != null) {
            if (logger instanceof LogDispatcher) {
                ((LogDispatcher) logger).onApplicationStart(application);
            }
        }
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                SDKReport.reportBuglyCrash();
            }
        });
    }

    public static void logCustom(String event, Map<String, String> props) {
        if (logger != null) {
            logger.logCustom(event, props);
        }
    }

    public static void logPay(String event, Map<String, String> props) {
        if (logger != null) {
            logger.logPay(event, props);
        }
    }

    /**
     * Without a dispatcher the message goes to logcat only when Constant.logEnabled; a null
     * message prints as the text null.
     */
    public static void logException(Throwable throwable) {
        if (logger != null) {
            logger.logException(Thread.currentThread(), throwable);
        } else {
            if (Constant.logEnabled) {
                Log.e("ALL_", throwable.getMessage() + "");
            }
        }
    }

    public static void verbose(String tag, String msg) {
        log(ILog.LogLevel.VERSION, tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(ILog.LogLevel.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        log(ILog.LogLevel.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        log(ILog.LogLevel.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(ILog.LogLevel.ERROR, tag, msg);
    }

    private static void log(ILog.LogLevel level, String tag, String msg) {
        // Tag and message are joined before queueing or writing, e.g. tag Crash and message boom
        // become Crash:boom.
        String log = tag + ":" + msg;
        if (!initialized) {
            synchronized (Flog.class) {
                // Checked again under the lock: a flush that ran in between has already emptied
                // the queue.
                if (initialized) {
                    writeLog(level, log);
                } else {
                    pendingLogs.add(Pair.create(level, log));
                }
            }
        } else {
            writeLog(level, log);
        }
    }

    /**
     * Every line is written under the fixed tag All_; ASSERT is written at info level, and nothing
     * is written if the writer was never created.
     */
    private static void writeLog(ILog.LogLevel level, String log) {
        if (fileLogger == null) {
            return;
        }
        final String FLOG_TAG = "All_";
        switch (level) {
            case VERSION:
                fileLogger.verbose(FLOG_TAG, log);
                break;
            case INFO:
                fileLogger.info(FLOG_TAG, log);
                break;
            case DEBUG:
                fileLogger.debug(FLOG_TAG, log);
                break;
            case WARN:
                fileLogger.warn(FLOG_TAG, log);
                break;
            case ERROR:
                fileLogger.error(FLOG_TAG, log);
                break;
            case ASSERT:
                fileLogger.info(FLOG_TAG, log);
                break;
        }
    }

    /**
     * The report text is written to the file log, or queued as an INFO line before init, and is
     * then also passed to the dispatcher when one exists.
     */
    public static void report(IReportData reportData) {
        if (initialized) {
            fileLogger.report("Report :" + reportData.getReportContent());
        } else {
            synchronized (Flog.class) {
                if (initialized) {
                    fileLogger.report("Report :" + reportData.getReportContent());
                } else {
                    pendingLogs.add(Pair.create(ILog.LogLevel.INFO, "Report :" + reportData.getReportContent()));
                }
            }
        }
        if (logger != null) {
            logger.report(reportData);
        }
    }

    /**
     * Queued lines are written in the order they were logged, then the queue is emptied, all under
     * the same lock that log uses.
     */
    private static void flushPending() {
        synchronized (Flog.class) {
            if (initialized && pendingLogs != null && pendingLogs.size() > 0) {

                for (Pair<ILog.LogLevel, String> log : pendingLogs) {
                    writeLog(log.first, log.second);
                }
                pendingLogs.clear();
            }
        }

    }

}
