/*
 * Declares what Kanas reads from its host: the screen-metrics mode, extra directories for the
 * storage count, an error logger, the request sample ratio and a device id; Kanas holds one
 * instance set through setConfig.
 */
package com.kwai.kanas.interfaces;

import java.io.File;
import java.util.List;

/**
 * What the host tells Kanas.
 */
public interface KanasConfig {

    /**
     * Whether screen size includes the system bars.
     */
    boolean useRealMetrics();

    /**
     * Extra directories counted in the app's storage size.
     */
    List<File> extraStorageDirs();

    Logger logger();

    /**
     * Share of successful requests to report, 0 to 1.
     */
    float getRequestSampleRatio();

    String deviceId();

    interface Logger {
        void logErrors(Throwable e);
    }
}
