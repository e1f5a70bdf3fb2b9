/*
 * Each method asks Resources.getIdentifier for a name under one resource type, in the package of
 * the context passed. Results therefore depend on which context is given.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the layer needs no generated R class.
 * An unknown name gives 0.
 */
public class ResUtil {
    /**
     * Check for a 0 result before inflating, since 0 is never a valid resource id.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
