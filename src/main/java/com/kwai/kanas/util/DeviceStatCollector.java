/*
 * Reports one device snapshot each time the battery receiver is registered.
 * registerBatteryReceiver listens for the sticky battery-changed broadcast. The first delivery
 * that carries extras unregisters the receiver, stores charging state, level and temperature in
 * volatile fields, and hands reportDeviceStat to a single background thread. That thread assembles
 * a DeviceStatEvent from display, memory, CPU, storage, telephony, notification and permission
 * data, then passes it to Kanas.get().addStatPackage.
 */
package com.kwai.kanas.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.kanas.thread.NamedThreadFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DeviceStatCollector {

    private final Context context;
    private final KanasConfig config;
    /**
     * One worker thread keeps the slow collection off the broadcast thread and stops reports from
     * overlapping.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("device-stat-collector"));

    /**
     * Volatile because onReceive writes these fields and the executor thread reads them in
     * buildDeviceStat.
     */
    private volatile boolean charging;
    private volatile int batteryLevel;
    private volatile int batteryTemperature;

    public DeviceStatCollector(Context context, KanasConfig config) {
        this.context = context;
        this.config = config;
    }

    public void registerBatteryReceiver() {
        // Registered on the application context, the same context used to unregister; calling this
        // again after a report produces one more snapshot.
        context.getApplicationContext().registerReceiver(
                batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Without extras the receiver stays registered and waits for the next broadcast.
            if (extras == null) {
                return;
            }

            // 只接收一次
            unregisterBatteryReceiver();

            // Temperature is in tenths of a degree Celsius and level is the raw value, not divided
            // by EXTRA_SCALE; a missing key falls back to 0.
            batteryTemperature = extras.getInt(BatteryManager.EXTRA_TEMPERATURE, 0);
            batteryLevel = extras.getInt(BatteryManager.EXTRA_LEVEL, 0);
            int status = extras.getInt(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; a missing status (-1) gives false.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            // Collection reads files and system services, so it runs on the executor rather than
            // on the thread that delivers the broadcast.
            executor.execute(this::reportDeviceStat);
        }

        private void reportDeviceStat() {
            ClientStat.StatPackage statPackage = new ClientStat.StatPackage();
            statPackage.deviceStatEvent = buildDeviceStat();
            Kanas.get().addStatPackage(statPackage);
        }
    };

    private void unregisterBatteryReceiver() {
        context.getApplicationContext().unregisterReceiver(batteryReceiver);
    }

    private ClientStat.DeviceStatEvent buildDeviceStat() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ClientStat.DeviceStatEvent deviceStat = new ClientStat.DeviceStatEvent();
        deviceStat.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceStat.deviceModel = Build.MODEL;
        deviceStat.screenDpi = metrics.densityDpi;
        // With useRealMetrics the full display size comes from the window manager, using
        // getRealMetrics on API 17+. If the service is missing, width and height stay 0 from the
        // fresh DisplayMetrics.
        if (config.useRealMetrics()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            if (wm != null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    wm.getDefaultDisplay().getRealMetrics(dm);
                } else {
                    wm.getDefaultDisplay().getMetrics(dm);
                }
            }
            deviceStat.screenWidth = dm.widthPixels;
            deviceStat.screenHeight = dm.heightPixels;
        } else {
            deviceStat.screenWidth = metrics.widthPixels;
            deviceStat.screenHeight = metrics.heightPixels;
        }

        deviceStat.batteryLevel = batteryLevel;
        deviceStat.batteryTemperature = batteryTemperature;
        deviceStat.charging = charging;
        deviceStat.clearedId = "";
        deviceStat.clearedSecondaryId = "";

        deviceStat.deviceExtra = SystemStats.getDeviceExtra(context);

        long totalMem = SystemStats.getTotalMemory(context);
        long availableMem = SystemStats.getAvailableMemory(context);
        // Shifting by 20 divides by 1048576; for example 4294967296 >> 20 = 4096.
        deviceStat.totalMemory = (int) (totalMem >> 20);

        // Available memory as a percentage: 1 available of 4 total gives 25.0. A zero total skips
        // the division and gives 0.
        deviceStat.ramRatio = totalMem != 0 ? availableMem * 1.0f / totalMem * 100 : 0;
        deviceStat.cpuInfo = SystemStats.getCpuInfo();
        deviceStat.cpuUsage = SystemStats.getCpuUsage();
        deviceStat.volume = SystemStats.getVolumeRatio(context) * 100;
        // Brightness is treated as 0..255 and scaled to a percentage, so 128 gives about 50.2.
        deviceStat.brightness = SystemStats.getScreenBrightness(context) * 100 / 255f;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        deviceStat.wiredHeadsetOn = audioManager != null && audioManager.isWiredHeadsetOn();

        deviceStat.totalStorage = (int) (SystemStats.getTotalStorage() >> 20);
        deviceStat.availableStorage = (int) (SystemStats.getAvailableStorage() >> 20);

        // App storage adds up the parent of the files dir, the parent of the external cache dir
        // and each extra directory from config, then converts the sum with >> 20.
        long storageSize = 0L;
        storageSize += SystemStats.getFileSize(context.getFilesDir().getParentFile());
        // An error reaching external storage is logged, and the total keeps only the sizes
        // gathered so far.
        try {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                storageSize += SystemStats.getFileSize(externalCacheDir.getParentFile());
            }
        } catch (Exception e) {
            Kanas.get().getConfig().logger().logErrors(e);
        }

        List<File> dirs = config.extraStorageDirs();
        for (File dir : dirs) {
            storageSize += SystemStats.getFileSize(dir);
        }
        deviceStat.appStorageSize = (int) (storageSize >> 20);
        deviceStat.imsi = TelephonyUtils.getImsi(context);
        deviceStat.deviceId = TelephonyUtils.getDeviceId(context);
        // Per-slot identifiers, with MEID and IMEI duplicates dropped, copied into a String array.
        deviceStat.deviceIds = TelephonyUtils.getDeviceIds(context).toArray(new String[0]);

        ClientStat.NotificationStatus notificationStatus = new ClientStat.NotificationStatus();
        // Status codes: 0 below KitKat, where nothing is checked; 3 when enabled; 2 when disabled.
        // These match the permission codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            notificationStatus.status = 0;
        } else if (isNotificationEnabled(context)) {
            notificationStatus.status = 3;
        } else {
            notificationStatus.status = 2;
        }
        deviceStat.notificationStatus = notificationStatus;
        // Filled only on Marshmallow and later, where runtime permissions and checkSelfPermission
        // exist; on older versions the field is left as built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceStat.permissionStatuses = new ClientStat.PermissionStatus[] {
                    buildPermissionStat("camera", hasPermission(Manifest.permission.CAMERA)),
                    buildPermissionStat("contacts", hasPermission(Manifest.permission.READ_CONTACTS)),
                    buildPermissionStat("location", hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)),
                    buildPermissionStat("microphone", hasPermission(Manifest.permission.RECORD_AUDIO)),
                    buildPermissionStat("phone", hasPermission(Manifest.permission.READ_PHONE_STATE)),
                    buildPermissionStat("storage", hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)),
            };
        }
        return deviceStat;
    }

    private ClientStat.PermissionStatus buildPermissionStat(String name, boolean hasPermission) {
        ClientStat.PermissionStatus permissionStat = new ClientStat.PermissionStatus();
        permissionStat.name = name;
        // 3: granted, 2: denied
        permissionStat.status = hasPermission ? 3 : 2;
        return permissionStat;
    }

    private boolean hasPermission(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 24+ asks NotificationManager, returning false if it is missing. On 19–23 it calls
     * AppOpsManager.checkOpNoThrow with OP_POST_NOTIFICATION through reflection. Below 19 it
     * assumes notifications are enabled.
     */
    public boolean isNotificationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 24) {
            if (manager == null) {
                return false;
            }
            return manager.areNotificationsEnabled();
        }

        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);

                Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // OP_POST_NOTIFICATION is a static field, so the argument passed to get is
                // ignored.
                int value = (int) opPostNotificationField.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                // Any reflection failure resolves to true, so an unreadable setting is reported as
                // enabled.
                return true;
            }
        }
        return true;
    }
}
