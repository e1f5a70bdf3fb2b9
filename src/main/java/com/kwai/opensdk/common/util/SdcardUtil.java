/*
 * Keeps a device id in a hidden ".deviceid" file inside a directory the caller passes in, so the
 * writer and the reader must be given the same path. Each operation first checks the matching
 * external-storage permission through PermissionUtil. I/O errors are logged rather than thrown.
 */
package com.kwai.opensdk.common.util;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SdcardUtil {

    public static String readDeviceIdFromSdcard(Context context, String path) {

        boolean hasPermission = PermissionUtil.hasPermission(context, Manifest
                .permission.READ_EXTERNAL_STORAGE);

        // Without read permission the method returns "". A missing file or a read error returns
        // null, so callers can tell these cases apart.
        if (!hasPermission) {
            return "";
        }

        BufferedReader bufferedReader = null;

        try {
            File file = new File(path, ".deviceid");
            if (!file.exists()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            FileReader fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line = null;
            // readLine returns null at end of file, and TextUtils.isEmpty treats null as empty.
            // The loop therefore stops at the end or at the first blank line. Line breaks are
            // dropped, so a file holding "ab", newline, "cd" reads back as "abcd".
            while (!TextUtils.isEmpty((line = bufferedReader.readLine()))) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Throwable t) {
            LogUtil.e("SdcardUtil", t.toString());
        } finally {
            // Closing in finally releases the reader after a normal return and after a caught
            // error alike.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    LogUtil.e("SdcardUtil", e.toString());
                }
            }
        }
        return null;
    }

    public static void writeDeviceIdToSdcard(Context context, String path, String deviceId) {

        boolean hasPermission = PermissionUtil.hasPermission(context, Manifest
                .permission.WRITE_EXTERNAL_STORAGE);

        if (!hasPermission) {
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                // If directory creation fails, the FileWriter below throws, and that error is only
                // logged.
                file.mkdirs();
            }
            file = new File(file, ".deviceid");

            if (!file.exists()) {
                file.setWritable(true);
                file.createNewFile();
            }

            // FileWriter opened without the append flag truncates the file, so each call replaces
            // the previous id.
            FileWriter fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(deviceId);
        } catch (Exception e) {
            LogUtil.e("SdcardUtil", e.toString());
        } finally {
            if (bufferedWriter != null) {
                try {
                    // Flushing before close pushes the buffered text into the file. It runs in
                    // finally, so it also runs when the write threw partway.
                    bufferedWriter.flush();
                    bufferedWriter.close();
                } catch (Exception e) {
                    LogUtil.e("SdcardUtil", e.toString());
                }
            }
        }

    }
}
