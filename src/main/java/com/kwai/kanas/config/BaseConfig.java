package com.kwai.kanas.config;

/**
 * Base config
 */
public class BaseConfig {

    /**
     * Bound to the key "result", which every config subclass inherits.
     */
    @com.d.b.a.c_2(a = "result")
    public int result;
}
