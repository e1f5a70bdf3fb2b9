/*
 * Shows the prompt that asks the user to install the downloaded package. The caller builds it with
 * an activity, binds the version and listener, then calls show, which creates the views. The
 * install button calls DefaultUpgradeListener.showInstallTip, and a close reaches clearInstallTip
 * through the close handler.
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
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Description：安装提示弹窗
 */
public class InstallTipDialog {

    private Activity activity;
    private TextView tipText;
    private ImageView closeButton;
    private TextView bottomButton;
    private Dialog dialog;
    private boolean confirmed;
    private VersionInfo versionInfo;
    private DefaultUpgradeListener listener;

    public InstallTipDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this so building, binding and show can be chained. Binding must come before show,
     * because show reads both values when it sets up handlers and whether the dialog can be
     * cancelled.
     */
    public InstallTipDialog bind(VersionInfo versionInfo, DefaultUpgradeListener listener) {
        this.versionInfo = versionInfo;
        this.listener = listener;
        return this;
    }

    public InstallTipDialog show() {
        View dialogView = activity.getLayoutInflater().inflate(
                ResUtil.getLayoutId(activity, "allin_update_tip_alert_dialog"), null);
        View tipBg = dialogView.findViewWithTag("tip_bg");
        tipBg.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_update_alert_dialog_bg"));
        bottomButton = (TextView) dialogView.findViewWithTag("bottom_tv");
        tipText = (TextView) dialogView.findViewWithTag("tip_tv");
        closeButton = (ImageView) dialogView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawableId(activity, "allin_global_pop_close"));
        bottomButton.setText(ResUtil.getStringId(activity, "allin_goto_install"));
        bottomButton.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_btn_background"));
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        // The button does not close the dialog and can be pressed again; each press calls
        // showInstallTip, which requests installation again.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.showInstallTip(versionInfo);
                }
            }
        });
        // With no version bound, the tip text and cancel settings stay at the layout and Dialog
        // defaults.
        if (versionInfo != null) {
            tipText.setText(ResUtil.getStringId(activity, "allin_install_tip_message"));
            // A forced update hides the close control and blocks back and outside taps, so the
            // dialog gives the user no way to close it.
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                closeButton.setVisibility(View.GONE);
                dialogView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                // For an update that is not forced, a tap on the content closes the dialog, and
                // that close then passes through the close handler below.
                dialogView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
        // With a listener bound, a close resumes the upgrade through clearInstallTip and drops the
        // listener's reference, so the next onDownloaded builds a new prompt.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed && listener != null) {
                    listener.clearInstallTip();
                }
            }
        });
        return this;
    }

}
