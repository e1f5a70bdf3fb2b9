/*
 * Plain settings holder that FileLogWriter reads directly through the package-private fields. dir
 * and prefix are fixed at construction, and the caps are set afterwards through the setters.
 */
package com.kwai.opensdk.allin.internal.log.file;

import java.io.File;

/**
 * Settings of one rolling file log: its folder, the file name prefix and the caps on file age,
 * file size, file count and total size. Debug and verbose lines are written only when debug is
 * enabled.
 */
public class FileLogConfig {
    final File dir;
    final String prefix;
    /**
     * Caps left at 0 are not applied, because trim checks each one only when it is above 0. maxAge
     * is compared with a lastModified difference, so it is in milliseconds.
     */
    long maxAge;
    /**
     * maxFileSize has no such guard: at 0, every line starts a new file.
     */
    long maxFileSize;
    int maxFileCount;
    long maxTotalSize;
    boolean debugEnabled;

    public FileLogConfig(File dir, String prefix) {
        this.dir = dir;
        this.prefix = prefix;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public void setMaxTotalSize(long maxTotalSize) {
        this.maxTotalSize = maxTotalSize;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }
}
