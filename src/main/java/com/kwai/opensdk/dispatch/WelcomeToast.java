/*
 * Shows a short welcome toast at the top of the screen, using a padded TextView on a background
 * drawable as its view.
 */
package com.kwai.opensdk.dispatch;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.ResourceUtil;

public class WelcomeToast {

    public static void showWelcome(String name, Context context) {
        Toast mToast = new Toast(context);
        TextView view = new TextView(context);

        String str;
        // A null or empty name uses the plain welcome string; otherwise the name fills the format
        // string.
        if (!TextUtils.isEmpty(name)) {
            String welcomeFormat = ResourceUtil.getStringByName(context, "kwai_opensdk_welcome_user");
            str = String.format(welcomeFormat, name);
        } else {
            str = ResourceUtil.getStringByName(context, "kwai_opensdk_welcome");
        }
        view.setText(str);
        view.setGravity(Gravity.CENTER);
        // 36dp of side padding and 11dp above and below, converted to pixels for this context.
        int xPadding = DensityUtil.dp2px(context, 36);
        int yPadding = DensityUtil.dp2px(context, 11);
        view.setPadding(xPadding, yPadding, xPadding, yPadding);
        view.setBackgroundResource(ResourceUtil.getDrawableId(context, "kwai_login_bg"));
        view.setTextColor(Color.BLACK);
        mToast.setView(view);
        // Gravity TOP with zero offsets places the toast at the top of the screen.
        mToast.setGravity(Gravity.TOP, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }
}
