/*
 * Abstract share action reached through a static instance that subclasses assign.
 */
package com.kwai.opensdk.allin.client;

public abstract class Share {

    public abstract void share();

    protected static Share instance;

    public static Share getInstance() {
        return instance;
    }
}
