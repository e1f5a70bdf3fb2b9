/*
 * Plain state holder. Its public fields are written directly and read back through the getters.
 */
package com.kwai.opensdk.certification;

/**
 * Anti-addiction state of the current user. AntiAddictionManager writes the fields; times are in ms.
 */
public class AddictionInfo {
    /**
     * NORMAL, SINGLE_WARN, SINGLE_FORCE, TOTAL_FORCE or OFFLINE; empty before the first check.
     */
    public String status;
    /**
     * Until written, status is null, adult is false and every duration is 0.
     */
    public boolean adult;
    public long todayPlayTime;
    public long singlePlayTime;
    public long restRemainTime;

    public String getStatus() {
        return status;
    }

    public boolean isAdult() {
        return adult;
    }

    public long getTodayPlayTime() {
        return todayPlayTime;
    }

    public long getSinglePlayTime() {
        return singlePlayTime;
    }

    public long getRestRemainTime() {
        return restRemainTime;
    }
}
