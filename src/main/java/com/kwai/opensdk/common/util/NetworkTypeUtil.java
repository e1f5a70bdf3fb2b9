/*
 * Reports the connection type of the device's active network through ConnectivityManager.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

public final class NetworkTypeUtil {
    private static final HashMap<String, String> OPERATOR_NAMES = new HashMap<>();

    static {
        OPERATOR_NAMES.put("46000", "ChinaMobile");
        OPERATOR_NAMES.put("46002", "ChinaMobile");
        OPERATOR_NAMES.put("46007", "ChinaMobile");
        OPERATOR_NAMES.put("46003", "ChinaTelecom");
        OPERATOR_NAMES.put("46005", "ChinaTelecom");
        OPERATOR_NAMES.put("46001", "ChinaUnicom");
        OPERATOR_NAMES.put("46006", "ChinaUnicom");
        OPERATOR_NAMES.put("46020", "ChinaMobile");
    }

    /**
     * Returns the type name of the active network, such as WIFI or MOBILE, only while it is
     * connected; no active network, or one not yet connected, gives null.
     */
    public static String getActiveNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.getTypeName();
        }
        return null;
    }
}
