/*
 * Reports two screen facts used for layout: the status bar height, read from a hidden framework
 * dimension resource, and whether an activity's window has the fullscreen flag set.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import java.lang.reflect.Field;

public final class ScreenUtil {

    /**
     * 获取状态栏的高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Reflection instantiates the internal R$dimen class and reads its status_bar_height field
        // as a resource id. getDimensionPixelSize then converts that id to pixels. Any failure
        // along the way is logged, and the method returns 0.
        try {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimens = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(dimens).toString());
            result = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e1) {
            LogUtil.e("get status bar height fail", e1.getMessage());
        }
        return result;
    }

    public static boolean isFullscreen(Activity fullscreenActivity) {
        WindowManager.LayoutParams attrs = fullscreenActivity.getWindow().getAttributes();
        // The mask keeps only the FLAG_FULLSCREEN bit, so other window flags never change the
        // result.
        return (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
}
