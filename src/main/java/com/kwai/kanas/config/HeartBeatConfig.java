/*
 * Gson-bound heartbeat config: the switch stays false unless the JSON sets it, and a missing
 * period stays null.
 */
package com.kwai.kanas.config;

/**
 * 上传心跳配置信息
 */
public class HeartBeatConfig extends BaseConfig {

    @com.google.gson.annotations.SerializedName("enableHeartBeat")
    public boolean enableHeartBeat = false;
    @com.google.gson.annotations.SerializedName("nextRequestPeriodInMs")
    public Integer nextRequestPeriodInMs;
}
