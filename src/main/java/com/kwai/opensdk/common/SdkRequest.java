/*
 * Base for SDK requests: fillBundle writes the subclass's command, the app id from KwaiAPIFactory
 * and the calling package into the given Bundle. Call setCallingPackage before fillBundle, or the
 * package is written as null.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

public abstract class SdkRequest {

    private String callingPackage;

    public abstract String getCommand();

    public void fillBundle(Bundle extras) {
        extras.putString("kwai_command", getCommand());
        extras.putString("kwai_request_app_id", KwaiAPIFactory.getAppId());
        extras.putString("kwai_request_calling_package", this.callingPackage);
    }

    public void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }
}
