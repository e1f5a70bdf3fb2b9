/*
 * Implements the library config for tests, returning the values passed in. It exposes two live
 * lists a test can fill or inspect: extra storage dirs to be scanned, and every throwable sent to
 * the logger.
 */
package com.kwai.kanas;

import com.kwai.kanas.interfaces.KanasConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The host's config for Kanas in tests: a device id, a sampling ratio, errors kept. */
public class TestKanasConfig implements KanasConfig {
    public final String deviceId;
    public final float sampleRatio;
    public final List<File> extraDirs = new ArrayList<>();
    public final List<Throwable> errors = new ArrayList<>();

    public TestKanasConfig(String deviceId, float sampleRatio) {
        this.deviceId = deviceId;
        this.sampleRatio = sampleRatio;
    }

    @Override
    public boolean useRealMetrics() {
        return true;
    }

    @Override
    public List<File> extraStorageDirs() {
        return extraDirs;
    }

    @Override
    public Logger logger() {
        // Each throwable reported through the logger lands in errors, so a test can assert that
        // nothing was logged.
        return errors::add;
    }

    @Override
    public float getRequestSampleRatio() {
        return sampleRatio;
    }

    @Override
    public String deviceId() {
        return deviceId;
    }
}
