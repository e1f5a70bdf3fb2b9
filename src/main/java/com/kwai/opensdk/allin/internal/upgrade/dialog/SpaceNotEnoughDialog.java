/*
 * Tells the user there is not enough storage for the package and lets them acknowledge it. It is
 * built like the other tip dialogs: create it with an activity, bind the version and listener,
 * then call show. For a forced update the acknowledge button ends the app's process. Otherwise
 * closing the dialog calls clearDialogs on the listener, which drops its references and pauses the
 * upgrade.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Description：空间不足提示弹窗
 */
public class SpaceNotEnoughDialog {

    private Activity activity;
    private TextView tipText;
    private ImageView closeButton;
    private TextView bottomButton;
    private Dialog dialog;
    private boolean confirmed;
    private VersionInfo versionInfo;

    private DefaultUpgradeListener listener;

    public SpaceNotEnoughDialog(Activity activity) {
        this.activity = activity;
    }

    public SpaceNotEnoughDialog bind(VersionInfo versionInfo, DefaultUpgradeListener listener) {
        this.versionInfo = versionInfo;
        this.listener = listener;
        return this;
    }

    public SpaceNotEnoughDialog show() {
        View dialogView = activity.getLayoutInflater().inflate(
                ResUtil.getLayoutId(activity, "allin_update_tip_alert_dialog"), null);
        View tipBg = dialogView.findViewWithTag("tip_bg");
        tipBg.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_update_alert_dialog_bg"));
        bottomButton = (TextView) dialogView.findViewWithTag("bottom_tv");
        tipText = (TextView) dialogView.findViewWithTag("tip_tv");
        closeButton = (ImageView) dialogView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawableId(activity, "allin_global_pop_close"));
        // The button label differs for forced updates; with no version bound, the plain
        // acknowledge label is used.
        if (versionInfo != null && versionInfo.isForce()) {
            bottomButton.setText(ResUtil.getStringId(activity
                    , "allin_sdcard_space_i_know_quit"));
        } else {
            bottomButton.setText(ResUtil.getStringId(activity, "allin_sdcard_space_i_know"));
        }

        bottomButton.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_btn_background"));
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        // The dialog is dismissed before the forced check. In the case that is not forced,
        // clearDialogs is reached here and again through the close handler below; both calls only
        // clear references and pause the upgrade.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    if (versionInfo != null && versionInfo.isForce()) {
                        //强更时退出进程
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        listener.clearDialogs();

                    }
                }
            }
        });
        if (versionInfo != null) {
            // The message is formatted with the package size from DataUtil.formatFileSize, so it
            // shows how much space the package needs, not how much is free.
            String message = activity.getResources().getString(ResUtil.getStringId(activity,
                    "allin_sdcard_space_notenough"), DataUtil.formatFileSize(versionInfo.getSize()));
            tipText.setText(message);
            // A forced update hides the close control and blocks back and outside taps, which
            // leaves the acknowledge button as the only way out.
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                closeButton.setVisibility(View.GONE);
                dialogView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                // For an update that is not forced, a tap on the content closes the dialog; the
                // close handler then pauses the upgrade.
                dialogView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

        }
        // With a listener bound, closing by back, an outside tap or a content tap reaches
        // clearDialogs here, which pauses the upgrade.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed && listener != null) {
                    listener.clearDialogs();
                }
            }
        });
        return this;
    }

}
