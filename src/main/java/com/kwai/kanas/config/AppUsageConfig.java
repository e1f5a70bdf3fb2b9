package com.kwai.kanas.config;

public class AppUsageConfig extends BaseConfig {

    @com.d.b.a.c_2(a = "enableHeartBeat")
    public boolean enableHeartBeat = false;

    @com.d.b.a.c_2(a = "nextRequestPeriodInMs")
    public Integer nextRequestPeriodInMs;

    /**
     * Primitive with a 0 default, unlike the nullable boxed period above.
     */
    @com.d.b.a.c_2(a = "appUsageSnapshotInterval")
    public long appUsageSnapshotInterval = 0L;
}
