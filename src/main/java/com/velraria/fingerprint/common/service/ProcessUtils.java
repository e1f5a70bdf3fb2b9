/*
 * Reads a process's name, checks for a connected network and turns a throwable into text. The
 * three static helpers share no state and can be called in any order.
 */
package com.velraria.fingerprint.common.service;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Process, network and error helpers.
 */
public class ProcessUtils {

    /**
     * @param pid the process id
     * @return the process name, or null when it cannot be read
     */
    public static String getProcessName(int pid) {
        // For the calling process on API 28 and up, the name comes from the platform and no file
        // is opened. Any other pid, or an older system, falls through to reading /proc.
        if (pid == Process.myPid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] buf = new byte[256];
            int len = in.read(buf);
            // cmdline holds NUL-separated arguments, so the scan stops at the first NUL and keeps
            // only the name. Only the first 256 bytes are read, so a longer name is cut there.
            // When read returns -1 on an empty file, end stays 0 and the result is an empty
            // string.
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end, "utf-8").trim();
        } catch (IOException e) {
            // A missing or unreadable file, as for a process that has ended, gives null rather
            // than an exception.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Gives false when there is no active network, and also when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
