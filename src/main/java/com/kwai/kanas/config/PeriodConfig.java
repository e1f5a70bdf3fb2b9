/*
 * Gson-bound config whose period is a Long, so an absent key leaves it null.
 */
package com.kwai.kanas.config;

public class PeriodConfig extends BaseConfig {

    @com.google.gson.annotations.SerializedName("nextRequestPeriodInMs")
    public Long nextRequestPeriodInMs;
}
