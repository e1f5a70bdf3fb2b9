/*
 * Plain mutable fields with Java defaults until set: times 0, adult false, status null; the
 * listener receives the values as they were filled.
 */
package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.enums.AddictionStatus;

/**
 * Anti-addiction state handed to AllinAddictedStatusListener. Times are in milliseconds.
 */
public class AddictionInfo {
    public long todayPlayTime;
    public long singlePlayTime;
    public boolean adult;
    public int offlineThreshold;
    public long restRemainTime;
    public AddictionStatus status;
}
