/*
 * Multiplies dp by the display density and adds 0.5 before truncating. For example, 10 dp at
 * density 2.75 gives 27.5 + 0.5 = 28 px. Negative values truncate toward zero after the shift.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp to px, rounded to the nearest pixel. A null context (PersonIconView computes its margin while
 * its class loads, possibly before KwaiAPIFactory.init) falls back to the system display metrics.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, float dp) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Gives the same result as dp2px under a second name.
     */
    public static int dipToPx(Context context, float dip) {
        return dp2px(context, dip);
    }
}
