/*
 * Abstract launch step: subclasses try to launch from an Activity, report whether they are
 * available, support cancel, and may carry a name.
 */
package com.kwai.opensdk.common;

import android.app.Activity;

public abstract class LaunchTask {

    private String name;

    public abstract boolean tryLaunch(Activity activity);

    public abstract void cancel();

    public abstract boolean isAvailable();

    public void setName(String name) {
        this.name = name;
    }
}
