/*
 * Every check goes through isMaker, which lowercases the maker string and tests whether it
 * contains any of the given fragments. A fragment anywhere in the name counts as a match.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.os.Build;

/**
 * Tells the phone maker's ROM from Build.MANUFACTURER, to choose its push service.
 */
public class RomUtils {

    private static boolean isMaker(String... names) {
        // A null maker becomes "", which contains none of the fragments, so every check then
        // answers false. toLowerCase uses the default locale.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        for (String name : names) {
            if (maker.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return isMaker("xiaomi", "redmi");
    }

    public static boolean isHuawei() {
        return isMaker("huawei", "honor");
    }

    public static boolean isVivo() {
        return isMaker("vivo");
    }

    public static boolean isOppo() {
        return isMaker("oppo", "realme", "oneplus");
    }

    public static boolean isMeizu() {
        return isMaker("meizu");
    }
}
