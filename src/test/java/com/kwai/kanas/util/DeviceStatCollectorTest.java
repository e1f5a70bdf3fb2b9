/*
 * Sets up fake memory, storage, permissions and an extra storage dir, then sends two battery
 * broadcasts. It checks that only the first broadcast yields a device-stat package, and checks
 * that package's values. The package is built away from the delivering call, so the test waits for
 * it before sending the second broadcast.
 */
package com.kwai.kanas.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.Kanas;
import com.kwai.kanas.TestKanasConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatCollectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
    }

    @Test
    public void firstBatteryBroadcastBuildsOneDeviceStatPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestKanasConfig config = new TestKanasConfig("kd-1", 1f);
        File extra = tmp.newFolder();
        // 2 << 20 is 2097152 NUL chars, one byte each in UTF-8, so the file adds 2 MiB to the
        // extra dir that is counted in appStorageSize.
        FileUtils.writeFile(new File(extra, "blob"), new String(new char[2 << 20]), Charset.forName("UTF-8"), false);
        config.extraDirs.add(extra);
        Kanas.get().setConfig(config);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available give totalMemory 4096, in MiB, and a ramRatio of one
        // quarter of the total, 25.0.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // blocks of 4 KiB: 64 MiB in all, 16 MiB available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16384, 4096, 4096);

        new DeviceStatCollector(app, config).registerBatteryReceiver();
        app.sendBroadcast(battery(57));
        // Delivers the broadcast to the receiver, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 10 seconds for the package to appear.
        long end = System.currentTimeMillis() + 10000;
        while (Kanas.get().getStatPackages().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A second broadcast with a different level follows. The assertions below expect it to add
        // nothing, since the count stays 1 and the level stays 57.
        app.sendBroadcast(battery(12));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);

        assertEquals(1, Kanas.get().getStatPackages().size());
        ClientStat.DeviceStatEvent stat = Kanas.get().getStatPackages().get(0).deviceStatEvent;
        assertEquals(57, stat.batteryLevel);
        assertEquals(312, stat.batteryTemperature);
        // A full battery status counts as charging.
        assertTrue(stat.charging);
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), stat.osVersion);
        assertTrue(stat.screenWidth > 0 && stat.screenHeight > 0);
        assertEquals(4096, stat.totalMemory);
        assertEquals(25.0, stat.ramRatio, 0.001);
        // Storage is in MiB like memory: 64 total and 16 available, from the stats registered
        // above.
        assertEquals(64, stat.totalStorage);
        assertEquals(16, stat.availableStorage);
        assertTrue(stat.appStorageSize >= 2);
        assertEquals("", stat.imsi);
        assertEquals("", stat.deviceId);
        assertArrayEquals(new String[0], stat.deviceIds);
        assertEquals(6, stat.permissionStatuses.length);
        assertEquals("camera", stat.permissionStatuses[0].name);
        // Camera, granted above, reports status 3. Phone, not granted, reports status 2.
        assertEquals(3, stat.permissionStatuses[0].status);
        assertEquals("phone", stat.permissionStatuses[4].name);
        assertEquals(2, stat.permissionStatuses[4].status);
        // Nothing was passed to the config's logger along the way.
        assertTrue(config.errors.isEmpty());
    }
}
