/*
 * Base for per-type handlers: every hook is an empty default, so subclasses override only what
 * they need, while acceptsType must be implemented.
 */
package com.kwai.opensdk.allin.internal.abtest.handler;

public abstract class DataHandler {
    public void storeValue(String key, Object value) {
    }

    public abstract boolean acceptsType(int type);

    public void onValueChanged(String key, Object newValue) {
    }

    public void onValueCommitted(String key, Object value) {
    }
}
