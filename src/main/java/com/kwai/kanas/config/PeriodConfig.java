package com.kwai.kanas.config;

public class PeriodConfig extends BaseConfig {

    /**
     * A Long here, unlike the Integer period in the heartbeat configs; null when unset.
     */
    @com.d.b.a.c_2(a = "nextRequestPeriodInMs")
    public Long nextRequestPeriodInMs;
}
