/*
 * Holds a server config parsed by Gson from JSON keys: a heartbeat switch that stays false unless
 * set, a nullable request period, and a snapshot interval that defaults to 0.
 */
package com.kwai.kanas.config;

public class AppUsageConfig extends BaseConfig {

    @com.google.gson.annotations.SerializedName("enableHeartBeat")
    public boolean enableHeartBeat = false;

    @com.google.gson.annotations.SerializedName("nextRequestPeriodInMs")
    public Integer nextRequestPeriodInMs;

    @com.google.gson.annotations.SerializedName("appUsageSnapshotInterval")
    public long appUsageSnapshotInterval = 0L;
}
