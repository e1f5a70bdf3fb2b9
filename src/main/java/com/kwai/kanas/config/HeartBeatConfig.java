package com.kwai.kanas.config;

/**
 * 上传心跳配置信息
 */
public class HeartBeatConfig extends BaseConfig {

    @com.d.b.a.c_2(a = "enableHeartBeat")
    public boolean enableHeartBeat = false;
    /**
     * Boxed, so an unset period stays null rather than zero.
     */
    @com.d.b.a.c_2(a = "nextRequestPeriodInMs")
    public Integer nextRequestPeriodInMs;
}
