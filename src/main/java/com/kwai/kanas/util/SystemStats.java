/*
 * Reads device state for the device-stat event, each reading standalone. Memory goes through
 * ActivityManager, CPU load through /proc/stat, volume through AudioManager, brightness through
 * system settings, and storage through StatFs on the data directory. Failures and missing services
 * give 0 rather than throwing, except where the platform call itself throws.
 */
package com.kwai.kanas.util;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Readings of the device for the device-stat event. Memory and storage are in bytes.
 */
public class SystemStats {

    public static String getDeviceExtra(Context context) {
        return Build.MANUFACTURER;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    /**
     * When the activity service is missing, the MemoryInfo is returned unfilled, so total and
     * available memory read 0.
     */
    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }

    public static String getCpuInfo() {
        return Build.HARDWARE;
    }

    /**
     * Busy share of all CPUs since boot in percent, from the first line of /proc/stat; 0 where it
     * cannot be read.
     */
    public static float getCpuUsage() {
        try {
            String[] fields = FileUtils.readFirstLine(new File("/proc/stat"), Charset.forName("UTF-8"))
                    .trim().split("\\s+");
            // The first field is the "cpu" label, so summing starts at index 1.
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // the fourth and fifth numbers are idle and iowait
            long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
            // With "cpu 100 0 50 800 50" the total is 1000, idle is 850 and the result is 15.0; a
            // total of 0 gives 0 and avoids dividing by zero.
            return total > 0 ? (total - idle) * 100f / total : 0f;
        } catch (Exception e) {
            // Any failure lands here: an unreadable file, fewer than six fields, or a field that
            // is not a number.
            return 0f;
        }
    }

    /**
     * Media volume as a share of its maximum, 0 to 1.
     */
    public static float getVolumeRatio(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return 0f;
        }
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15 and a current level of 9 the result is 0.6; a maximum of 0 gives 0
        // instead of dividing by zero.
        return max > 0 ? am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max : 0f;
    }

    /**
     * 0 to 255.
     */
    public static int getScreenBrightness(Context context) {
        // Gives 0 when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    // the int block counts exist from API 1, the byte getters only from 18
    public static long getTotalStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // The cast widens before multiplying: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
        // past the int limit of 2,147,483,647.
        return (long) fs.getBlockCount() * fs.getBlockSize();
    }

    public static long getAvailableStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only blocks open to the app, widened the same way before multiplying.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * The size of a file, or of everything under a directory; 0 for null or a missing file.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0L;
        // listFiles gives null for a directory that cannot be read, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }
}
