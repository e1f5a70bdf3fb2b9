/*
 * Contract every logging backend implements: custom and pay events, exceptions, login, app
 * creation and structured reports, with getMinSupport giving the lowest Android API level the
 * backend accepts.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;

import com.kwai.opensdk.allin.client.face.IReportData;

import java.util.Map;

public interface ILog {

    void logCustom(String event, Map<String, String> props);

    void logPay(String event, Map<String, String> props);

    void logException(Thread thread, Throwable throwable);

    void onLogin(String accountId);

    int getMinSupport();

    void onAppCreate(Application application, String appName);

    void report(IReportData reportData);

    interface ACTION {
    }

    interface KEY {
    }

    interface SCHEDULE {
    }

    /**
     * Levels numbered 0 to 5 from most to least verbose; VERSION is the verbose level.
     */
    enum LogLevel {
        VERSION(0), DEBUG(1), INFO(2), WARN(3), ERROR(4), ASSERT(5);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    interface CrashPlatform {
    }

    interface ICrash {
    }
}
