/*
 * Static report and init calls go to one lazily created default implementation, which passes each
 * report to Flog and does nothing on init.
 */
package com.kwai.opensdk.allin.client;

import android.content.Context;

import com.kwai.opensdk.allin.client.face.IReportData;
import com.kwai.opensdk.allin.internal.log.Flog;

public abstract class Report {

    public static void report(IReportData data) {
        // The data object is handed to Flog.report unchanged.
        Instance.instance.onReport(data);
    }

    public static void init(Context context) {
        Instance.instance.onInit(context);
    }

    protected abstract void onReport(IReportData data);

    protected abstract void onInit(Context context);

    /**
     * Holder class: FlogReport is created on the first report or init call, not when Report loads.
     */
    static private class Instance {
        static Report instance = new FlogReport();
    }

    static private class FlogReport extends Report {
        @Override
        protected void onReport(IReportData data) {
            Flog.report(data);
        }

        /**
         * Initialization does nothing, so report works even if init was never called.
         */
        @Override
        protected void onInit(Context context) {
        }
    }
}
