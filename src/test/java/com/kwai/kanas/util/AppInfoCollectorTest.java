/*
 * Installs fake packages and a running process into Robolectric's shadows, then checks the list of
 * installed apps built from them, along with the locale string. Each app's name, version, system
 * flag and running state are compared by package name. The default locale is changed during the
 * checks and restored afterwards.
 */
package com.kwai.kanas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.client.log.proto.packages.AppPackages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppInfoCollectorTest {
    /**
     * Captured when the test instance is made, because Locale.setDefault changes state for the
     * whole JVM and later tests must see the original.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Builds a PackageInfo with fixed version 2.1 and code 21 plus the given label and flags. The
     * collector reads these back as name, version and systemApp.
     */
    private static PackageInfo app(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        return info;
    }

    @Test
    public void listsInstalledAppsAndTellsTheLocale() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(app("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM));
        shadowOf(context.getPackageManager()).installPackage(app("com.example.chat", "Chat",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.chat";
        // Chat is named in this running process and comes out running. Maps is not named and comes
        // out not running.
        process.pkgList = new String[]{"com.example.chat"};
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        Map<String, AppPackages.AppPackageInfo> apps = new HashMap<>();
        for (AppPackages.AppPackageInfo info : AppInfoCollector.listInstalledApps(context)) {
            apps.put(info.packageName, info);
        }
        // The test's own package is listed too, alongside the two installed here.
        assertTrue(apps.containsKey(context.getPackageName()));
        AppPackages.AppPackageInfo maps = apps.get("com.example.maps");
        assertEquals("Maps", maps.name);
        assertEquals("2.1", maps.versionName);
        assertEquals(21, maps.versionCode);
        // FLAG_SYSTEM alone marks a system app.
        assertTrue(maps.systemApp);
        assertFalse(maps.running);
        // an updated system app counts as the user's
        assertFalse(apps.get("com.example.chat").systemApp);
        assertTrue(apps.get("com.example.chat").running);

        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // Language and country are joined with a dash and lower-cased. A locale with no country
        // gives only the language.
        assertEquals("zh-cn", AppInfoCollector.getLocaleString());
        Locale.setDefault(new Locale("fr"));
        assertEquals("fr", AppInfoCollector.getLocaleString());
    }
}
