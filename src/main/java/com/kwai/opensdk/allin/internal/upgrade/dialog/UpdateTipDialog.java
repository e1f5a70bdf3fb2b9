/*
 * Offers the user a new version and starts the download when its button is pressed. It is built
 * with an activity, bound to the version and listener, then shown. DefaultUpgradeListener keeps a
 * reference so that startDownload can close it through dismiss(). A close through dismiss() sets
 * cancelled and leaves the upgrade running, while a close by the user calls clearDialogs, which
 * pauses the upgrade.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Description：更新提示弹窗
 */
public class UpdateTipDialog {

    private Activity activity;
    private TextView tipText;
    private ImageView closeButton;
    private TextView bottomButton;
    private Dialog dialog;
    /**
     * Set only by dismiss(); the close handler reads it to skip clearDialogs when the download is
     * being started.
     */
    private boolean cancelled;
    private VersionInfo versionInfo;
    private DefaultUpgradeListener listener;

    public UpdateTipDialog(Activity activity) {
        this.activity = activity;
    }

    public UpdateTipDialog bind(VersionInfo versionInfo, DefaultUpgradeListener listener) {
        this.versionInfo = versionInfo;
        this.listener = listener;
        return this;
    }

    public UpdateTipDialog show() {
        View dialogView = activity.getLayoutInflater().inflate(
                ResUtil.getLayoutId(activity, "allin_update_tip_alert_dialog"), null);
        View tipBg = dialogView.findViewWithTag("tip_bg");
        tipBg.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_update_alert_dialog_bg"));

        bottomButton = (TextView) dialogView.findViewWithTag("bottom_tv");
        bottomButton.setBackgroundResource(ResUtil.getDrawableId(activity,"allin_btn_background"));
        tipText = (TextView) dialogView.findViewWithTag("tip_tv");
        closeButton = (ImageView) dialogView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawableId(activity, "allin_global_pop_close"));
        bottomButton.setText(ResUtil.getStringId(activity, "allin_goto_download"));
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        // The button does not close the dialog itself; startDownload closes it through dismiss()
        // and opens the progress dialog.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.startDownload(versionInfo);
                }
            }
        });
        if (versionInfo != null) {
            // A non-empty description replaces the default message. An empty or null description
            // gives the default text, formatted with the package size from
            // DataUtil.formatFileSize.
            if (TextUtils.isEmpty(versionInfo.getDesc())) {
                String tipMessage = activity.getResources().getString(ResUtil.getStringId(activity, "allin_update_tip_message"), DataUtil.formatFileSize(versionInfo.getSize()));
                tipText.setText(tipMessage);
            } else {
                tipText.setText(versionInfo.getDesc());
            }

            // A forced update hides the close control and blocks back and outside taps, so only
            // the download button is left.
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                closeButton.setVisibility(View.GONE);
                dialog.setCanceledOnTouchOutside(false);
                dialogView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                //点击弹窗其他区域消失
                dialogView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
        // Back, an outside tap or a content tap reaches clearDialogs and pauses the upgrade; a
        // close through dismiss() skips it because cancelled is already true.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!cancelled && listener != null) {
                    listener.clearDialogs();
                }
            }
        });
        return this;
    }

    /**
     * cancelled is set before dismissing so the close handler skips clearDialogs. Nulling dialog
     * makes repeated calls do nothing.
     */
    public void dismiss() {
        cancelled = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
