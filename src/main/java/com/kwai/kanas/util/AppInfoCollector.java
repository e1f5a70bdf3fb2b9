/*
 * Gathers facts about the device's apps and its locale. listInstalledApps asks the package manager
 * for every installed package. Before the loop it builds the set of package names found in running
 * processes. It then makes one AppPackageInfo per package, recording label, package name, version,
 * whether it is an unmodified system app and whether it is running. getLocaleString formats the
 * default locale as the language alone or as language-region.
 */
package com.kwai.kanas.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.client.log.proto.packages.AppPackages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 应用的基础信息收集
 */
public class AppInfoCollector {

    public static List<AppPackages.AppPackageInfo> listInstalledApps(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos;
        try {
            packageInfos = packageManager.getInstalledPackages(0);
        } catch (RuntimeException e) {
            packageInfos = new ArrayList<PackageInfo>();
        }

        List<AppPackages.AppPackageInfo> appInfos = new ArrayList<AppPackages.AppPackageInfo>();
        // Built once before the loop so that each package costs only a set lookup.
        Set<String> runningPackages = getRunningPackages(context);
        for (PackageInfo packageInfo : packageInfos) {
            AppPackages.AppPackageInfo appInfo = new AppPackages.AppPackageInfo();
            appInfo.name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            appInfo.packageName = StringUtils.emptyIfNull(packageInfo.packageName);
            appInfo.versionCode = packageInfo.versionCode;
            appInfo.versionName = StringUtils.emptyIfNull(packageInfo.versionName);

            int flags = packageInfo.applicationInfo.flags;
            // An updated system app counts as not system: FLAG_SYSTEM set together with
            // FLAG_UPDATED_SYSTEM_APP gives false.
            appInfo.systemApp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;

            appInfo.running = runningPackages.contains(appInfo.packageName);
            appInfos.add(appInfo);
        }
        return appInfos;
    }

    public static String getLocaleString() {
        String language = Locale.getDefault().getLanguage();
        String region = Locale.getDefault().getCountry();
        if (!StringUtils.isEmpty(region)) {
            // For example, language "en" with country "US" gives "en-us", while an empty country
            // gives just "en".
            return language + "-" + region.toLowerCase();
        } else {
            return language;
        }
    }

    /**
     * Unions the package lists of all running processes; a missing service or a null process list
     * gives an empty set.
     */
    private static Set<String> getRunningPackages(Context context) {
        Set<String> packages = new HashSet<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return packages;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return packages;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            packages.addAll(Arrays.asList(appProcess.pkgList));
        }
        return packages;
    }
}
