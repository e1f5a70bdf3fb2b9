/*
 * Stands in for a log backend, one of the classes LogDispatcher loads by name
 * (com.kwai.sdk.allin.log.*), none of which is in the tree. It counts as present only when a test's
 * Application sets present before the SDK starts (otherwise it asks for an API level no device has,
 * so the dispatcher leaves it out); it keeps the reports it is given, and throws while a test has
 * asked it to fail.
 */
package com.kwai.sdk.allin.log;

import android.app.Application;

import com.kwai.opensdk.allin.client.face.IReportData;
import com.kwai.opensdk.allin.internal.log.ILog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class KLogImpl implements ILog {
    /**
     * getMinSupport reads this flag. It is volatile because it is set from the test Application
     * and may be read on another thread.
     */
    public static volatile boolean present;
    /**
     * Static and thread-safe to read while reports arrive, so it keeps its contents across
     * instances and tests until cleared.
     */
    public static final List<IReportData> reports = new CopyOnWriteArrayList<>();
    /** How many of the next reports throw. */
    public static volatile int failures;

    @Override
    public void report(IReportData reportData) {
        // The count is lowered before the throw, so exactly that many reports fail, and a failing
        // report is never recorded.
        if (failures > 0) {
            failures--;
            throw new IllegalStateException("backend down");
        }
        reports.add(reportData);
    }

    /**
     * The other log callbacks are accepted and ignored.
     */
    @Override
    public void logCustom(String event, Map<String, String> props) {
    }

    @Override
    public void logPay(String event, Map<String, String> props) {
    }

    @Override
    public void logException(Thread thread, Throwable throwable) {
    }

    @Override
    public void onLogin(String accountId) {
    }

    @Override
    public int getMinSupport() {
        return present ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public void onAppCreate(Application application, String appName) {
    }
}
