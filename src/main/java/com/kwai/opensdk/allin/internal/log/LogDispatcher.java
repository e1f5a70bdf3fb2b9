/*
 * Fans every logging call out to backends loaded by class name. onAppCreate instantiates each
 * named class by reflection and keeps those whose minimum API level the device meets;
 * onApplicationStart then installs the crash handler and starts each backend. report adds shared
 * fields to LogData parameters and sends to each backend; a backend that throws has the item
 * queued through a main-looper Handler, which retries once a second until the queue is empty.
 * Until onAppCreate runs the backend list is empty and every call does nothing.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.face.IReportData;
import com.kwai.opensdk.allin.client.model.LogData;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogDispatcher implements ILog, ILog.ICrash {

    private static LogDispatcher instance = new LogDispatcher();
    private String appName;
    /**
     * Message codes for the handler: one triggers a flush of the retry queue, the other carries a
     * failed backend and report to enqueue.
     */
    private final int flushMessage = 0x2711;
    private final int reportRetryMessage = 0x2712;
    /**
     * Bound to the main looper, so pendingReports is only touched on the main thread, by
     * handleMessage and the flush it calls.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage( Message msg) {
            if (msg.what == flushMessage) {
                //开始批量发送
                if (pendingReports.size() > 0) {
                    flushPendingReports();
                } else {
                    //队列已清空 ，移除注册
                    handler.removeMessages(flushMessage);
                }
            } else if (msg.what == reportRetryMessage) {
                //push message to report queue
                Pair<ILog, IReportData> reportPair = (Pair<ILog, IReportData>) msg.obj;
                List<IReportData> pendings = pendingReports.get(reportPair.first);
                if (pendings == null) {
                    pendings = new ArrayList<>();
                }
                pendings.add(reportPair.second);
                pendingReports.put(reportPair.first, pendings);
                // Each enqueued item schedules a flush one second later; a flush that finds the
                // map empty just cancels further flush messages.
                handler.sendEmptyMessageDelayed(flushMessage, 1000l);
            }
        }
    };
    private List<ILog> loggers;
    /**
     * Backends are tried in this order, and the kept ones are called in the same order for every
     * event.
     */
    private final String[] loggerClassNames;
    /**
     * Retry queue per backend, holding reports whose send threw; a backend's entry is removed once
     * its list empties.
     */
    private HashMap<ILog, List<IReportData>> pendingReports;


    /**
     * For each backend, the oldest queued item is sent first; if that succeeds, the rest go newest
     * to oldest. An exception leaves the remaining items queued, and the flush runs again a second
     * later.
     */
    private void flushPendingReports() {
        Set<ILog> keys = pendingReports.keySet();

        // iterate over a copy, entries are removed from the map inside the loop
        for (ILog logger : new ArrayList<>(keys)) {
            List<IReportData> reportDatas = pendingReports.get(logger);
            if (reportDatas.size() > 0) {
                //从第一条进行批量发送
                IReportData reportData = reportDatas.get(0);
                // With queued A, B, C: A is sent, then C, then B; if C throws, A is gone and B and
                // C remain for the next flush.
                try {
                    logger.report(reportData);
                    reportDatas.remove(reportData);
                    //发送成功后直接冲刷该Logger的所有队列
                    for (int index = reportDatas.size() - 1; index >= 0; index--) {
                        IReportData data = reportDatas.get(index);
                        logger.report(data);
                        reportDatas.remove(data);
                    }
                    //队列已全部发射成功，移除当前队列索引.
                    if (reportDatas.size() == 0) {
                        pendingReports.remove(logger);
                    }
                } catch (Exception e) {
                }
            }
        }
        if (pendingReports.size() <= 0) {
            handler.removeMessages(flushMessage);
        } else {
            handler.sendEmptyMessageDelayed(flushMessage, 1000l);
        }
    }

    public LogDispatcher() {
        loggers = new ArrayList<>();
        loggerClassNames = new String[]{"com.kwai.sdk.allin.log.KLogImpl","com.kwai.sdk.allin.log.UlogImpl","com.kwai.sdk.allin.log.FlogImpl","com.kwai.sdk.allin.log.BlogImpl"};
        pendingReports = new HashMap<>();
    }

    public static LogDispatcher getInstance() {
        return instance;
    }

    @Override
    public void onAppCreate(Application application, String appName) {
        // A null app name is stored as ks; backends receive it when onApplicationStart calls their
        // onAppCreate.
        this.appName = appName == null ? "ks" : appName;
        loadLoggers(application, loggers);
    }

    @Override
    public void onLogin(String accountId) {
        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                logger.onLogin(accountId);
            }
        }
    }

    /**
     * The crash handler is installed before any backend starts; a backend that sets its own
     * default handler in onAppCreate is moved into the extra list by the reinstall that follows,
     * so it still runs on a crash while CrashHandler stays the default.
     */
    public void onApplicationStart(Application application) {
        //apply for crash handler
        CrashHandler.getInstance().install();

        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                logger.onAppCreate(application, appName);
                CrashHandler.getInstance().reinstall();
            }
        }
    }

    private void loadLoggers(Application application, List<ILog> loggers) {
        for (String loggerClassName : loggerClassNames) {
            ILog logger = createLogger(loggerClassName);
            if (logger != null) {
                // For example, a backend whose getMinSupport is 21 is kept on API 21 or later and
                // skipped, with a debug line, on API 19.
                if (Build.VERSION.SDK_INT >= logger.getMinSupport()) {
                    loggers.add(logger);
                } else {
                    Flog.debug("Log", "sdk not support version :" + logger.getClass().getName() + " " + Build.VERSION.SDK_INT);
                }
            }
        }
    }

    @Override
    public int getMinSupport() {
        return 0;
    }

    @Override
    public void report(IReportData reportData) {
        // Only LogData is enriched, and its Bundle is changed in place, so every backend receives
        // the same added keys: agent account id and extension, a fixed SDK version, and channel
        // version, market, device id and IMEI when non-empty.
        if (reportData instanceof LogData) {
            Bundle params = ((LogData) reportData).getParams();
            if (params != null) {
                if (Config.getAgent() != null) {
                    params.putString("game_account_id", Config.getAgent().getUserId()+"");
                    if(!TextUtils.isEmpty(Config.getAgent().gameExtension)) {
                        params.putString("game_extension", Config.getAgent().gameExtension);
                    }
                }
                params.putString("allin_sdk_version", "1.4.11");
                if(!TextUtils.isEmpty(AllInSdkClient.getVersion())) {
                    params.putString("channel_sdk_version", AllInSdkClient.getVersion());
                }
                if(!TextUtils.isEmpty(GlobalData.getAppMarket())) {
                    params.putString("distribution-channels", GlobalData.getAppMarket());
                }
                if(!TextUtils.isEmpty(DataUtil.getKwaiDid())) {
                    params.putString("kwai_device_id", DataUtil.getKwaiDid());
                }
                if(!TextUtils.isEmpty(DataUtil.getImei())) {
                    params.putString("imei", DataUtil.getImei());
                }
            }
        }
        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                // A throwing backend does not stop the others; its item is posted to the front of
                // the handler queue for retry.
                try {
                    logger.report(reportData);
                } catch (Exception e) {
                    //异常，直接保存到队列
                    Message message = handler.obtainMessage();
                    message.what = reportRetryMessage;
                    message.obj = new Pair<>(logger, reportData);
                    handler.sendMessageAtFrontOfQueue(message);
                }
            }
        }
    }

    @Override
    public void logCustom(String event, Map<String, String> props) {
        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                logger.logCustom(event, props);
            }
        }
    }

    @Override
    public void logPay(String event, Map<String, String> props) {
        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                logger.logPay(event, props);
            }
        }
    }

    @Override
    public void logException(Thread thread, Throwable throwable) {
        if (loggers.size() > 0) {
            for (ILog logger : loggers) {
                // A failure in one backend is written to the file log and the loop goes on.
                try {
                    logger.logException(thread, throwable);
                } catch (Exception e) {
                    Flog.error("LogImpl", "Exception:" + throwable.getMessage() + "\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Any failure to load or create the class, including a class that does not implement ILog,
     * returns null after a debug line, and that backend is skipped.
     */
    private ILog createLogger(String name) {
        try {
            Class<?> loggerClass = Class.forName(name);
            return (ILog) loggerClass.newInstance();
        } catch (Exception e) {
            Flog.debug("init","init crash log error"+name);
        }
        return null;
    }

    /**
     * Always throws a RuntimeException on the calling thread, to exercise the crash path.
     */
    public void throwTestCrash() {
        throw new RuntimeException("This Crash create for Test! You can go to Bugly see more detail!");
    }

    /**
     * Invokes a method named testNative on each loaded backend through ReflectUtil.
     */
    public void triggerNativeCrash() {
        for (ILog logger : loggers) {
            ReflectUtil.invokeMethod(logger, "testNative");
        }
    }

}
