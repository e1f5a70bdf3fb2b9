/*
 * Holds log retention limits: a maximum age in milliseconds and a maximum size in bytes.
 */
package com.kwai.opensdk.allin.client;

public class LogConfig {

    public static LogConfig INSTANCE;

    public long getMaxAge() {
        return maxAge;
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, small enough for the int arithmetic.
     */
    private long maxAge = 7 * 24 * 60 * 60 * 1000;

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /**
     * 36 × 1024 × 1024 = 37,748,736 bytes.
     */
    private long maxSize = 36 * 1024 * 1024;

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public static LogConfig getInstance() {
        return INSTANCE;
    }
}
