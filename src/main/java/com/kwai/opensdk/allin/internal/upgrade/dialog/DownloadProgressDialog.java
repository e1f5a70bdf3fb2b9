/*
 * Shows the download dialog and keeps its progress bar and text in step with the download
 * callbacks. show must be called first, because it builds the views and the Dialog that every
 * other method uses. setProgress, refreshProgressText and showDownloadFailed only post work to a
 * main-looper Handler, so the view changes run on the main thread whichever thread calls them. The
 * retry button calls back into DefaultUpgradeListener.startDownload. The cancelled flag tells a
 * close through dismiss() apart from a close by the user.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.upgrade.DefaultUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Description：下载进度弹窗
 */
public class DownloadProgressDialog {

    View contentView;
    Dialog dialog;
    ProgressBar progressBar;
    TextView retryText;
    TextView progressText;
    ImageView closeButton;
    Activity activity;
    VersionInfo versionInfo;
    /**
     * Written by setProgress on the caller's thread and read by the posted runnables. A runnable
     * shows whatever value is current when it runs, so quick updates can merge into one display.
     */
    int progress;
    /**
     * Set only by dismiss(); the close handler reads it to tell a listener-driven dismiss from a
     * close by the user.
     */
    boolean cancelled;
    DefaultUpgradeListener listener;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread calls
     * into this class.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each progress update also hides the retry and close controls and removes the content click
     * handler. This undoes the failure state from showDownloadFailed once a retried download
     * reports progress.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            retryText.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            contentView.setOnClickListener(null);
            progressBar.setProgress(progress);
            // The string resource is formatted with the percentage; a progress of 37 passes the
            // argument "37%".
            String progressTxt = activity.getResources().getString(ResUtil.getStringId(activity,
                    "allin_downloading_process"), progress + "%");
            progressText.setText(progressTxt);
        }
    };

    /**
     * Only the text is rewritten; visibility and click handlers are left as they are.
     */
    private Runnable progressTextUpdater = new Runnable() {
        @Override
        public void run() {
            String progressTxt = activity.getResources().getString(ResUtil.getStringId(activity,
                    "allin_downloading_process"), progress + "%");
            progressText.setText(progressTxt);
        }
    };

    public void show(VersionInfo versionInfo, Activity activity, DefaultUpgradeListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.versionInfo = versionInfo;
        contentView = activity.getLayoutInflater().inflate(
                ResUtil.getLayoutId(activity, "allin_downloading_dialog"), null);
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(contentView);
        View progressBg = contentView.findViewWithTag("progress_bg");
        progressBg.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_update_alert_dialog_bg"));
        progressText = (TextView) contentView.findViewWithTag("progress_tv");
        progressBar = (ProgressBar) contentView.findViewWithTag("progress_bar");
        progressBar.setProgressDrawable(activity.getResources().getDrawable(
                ResUtil.getDrawableId(activity, "allin_progressbar")));
        retryText = (TextView) contentView.findViewWithTag("bottom_tv");
        retryText.setText(ResUtil.getStringId(activity, "allin_continue_download"));
        retryText.setBackgroundResource(ResUtil.getDrawableId(activity, "allin_btn_background"));

        closeButton = (ImageView) contentView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawableId(activity, "allin_global_pop_close"));
        // The text starts at "0%" before any callback arrives.
        String progressTxt = activity.getResources().getString(ResUtil.getStringId(activity,
                "allin_downloading_process"), "0%");
        progressText.setText(progressTxt);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        // Retry calls startDownload, which keeps this dialog because the listener still references
        // it, and starts the download again.
        retryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.startDownload(versionInfo);
                }
            }
        });
        // A close through dismiss() sets cancelled and skips clearDialogs. Any other close, such
        // as back or a tap after a failure, pauses the download. Pending view updates and the
        // activity reference are dropped either way.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!cancelled && listener != null) {
                    listener.clearDialogs();
                }
                handler.removeCallbacksAndMessages(null);
                DownloadProgressDialog.this.activity = null;
            }
        });
        // With a version bound, neither back nor an outside tap can close the dialog during the
        // download; showDownloadFailed loosens this only for updates that are not forced.
        if (versionInfo != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // A pending text-only update is dropped because progressUpdater also sets the text, and
        // with the newer value.
        handler.removeCallbacks(progressTextUpdater);
        handler.post(progressUpdater);
    }

    public void refreshProgressText() {
        handler.post(progressTextUpdater);
    }

    /**
     * For a forced update the dialog stays uncancellable and only retry is offered. Otherwise
     * back, an outside tap or a tap on the content can close it, and that close reaches
     * clearDialogs through the close handler because cancelled is still false.
     */
    public void showDownloadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (versionInfo.isForce()) {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    contentView.setOnClickListener(null);
                } else {
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                if (versionInfo != null && !versionInfo.isForce()) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                retryText.setVisibility(View.VISIBLE);
                // The percentage text is replaced by the failure message; the next setProgress
                // puts the percentage back.
                progressText.setText(ResUtil.getStringId(activity, "allin_download_fail"));
            }
        });
    }

    /**
     * cancelled is set before dismissing so the close handler skips clearDialogs. Nulling dialog
     * makes later calls do nothing.
     */
    public void dismiss() {
        cancelled = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
