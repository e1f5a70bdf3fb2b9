/*
 * Gives user plugins a base class that answers method-support queries from the static methods
 * array and leaves every user action as an empty default for subclasses to override.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

public abstract class IUserImpl implements IUser {

    /**
     * Static, so one list is shared by every subclass; while it is null, isMethodSupport returns
     * false for any name.
     */
    public static String[] methods;

    @Override
    public boolean isMethodSupport(String method) {
        if (methods == null) {
            //当methods为空的时候返回false
            return false;
        }

        // Names must match exactly and case-sensitively; a null method never equals an entry, so
        // it ends at false.
        for (String m : methods) {
            if (m.equals(method)) {
                return true;
            }
        }
        //匹配不到返回false
        return false;
    }

    public void switchLogin() {
    }

    public void exitApp() {
    }

    public void showAccountCenter(Activity activity) {
    }

    public void queryAntiAddiction() {
    }

    @Override
    public void showFloat(Activity activity) {

    }

    @Override
    public void hideFloat(Activity activity) {

    }


    @Override
    public void realNameRegister() {

    }

    public void reportExtraData(ReportModel data) {
    }

    @Override
    public void login() {

    }

    public void logoff() {

    }
}
