/*
 * Parent of the config classes, with Gson filling result from the JSON key "result".
 */
package com.kwai.kanas.config;

/**
 * Base config
 */
public class BaseConfig {

    @com.google.gson.annotations.SerializedName("result")
    public int result;
}
