/*
 * Reacts to the upgrade client's callbacks by showing one dialog for each stage, and tracks each
 * dialog through a weak reference, so a dialog the system has collected counts as gone and can be
 * shown again. onVersionFound compares free space with the package size and shows either the
 * low-space dialog or the update prompt. The prompt's button calls startDownload, which swaps the
 * prompt for the progress dialog and starts the download. Start, progress and error callbacks go
 * to that progress dialog while it is still referenced. onDownloaded or showInstallTip then
 * replace it with the install prompt. The dialogs' close handlers call back into clearDialogs and
 * clearInstallTip, which drop references and pause or resume the upgrade.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.DownloadProgressDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.InstallTipDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.SpaceNotEnoughDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.UpdateTipDialog;

import java.lang.ref.WeakReference;

/**
 * Description：默认升级监听
 */
public class DefaultUpgradeListener implements AllInApkUpgradeListener {

    /**
     * Each reference is null until its dialog is first shown and is cleared, not nulled,
     * afterwards, so every check tests both the reference and get().
     */
    private WeakReference<InstallTipDialog> installTipRef;
    private WeakReference<DownloadProgressDialog> downloadRef;
    private WeakReference<UpdateTipDialog> updateTipRef;
    private WeakReference<SpaceNotEnoughDialog> spaceRef;

    @Override
    public void onNoUpdate() {
        Flog.verbose("DefaultApkUpgradeListen", " onNoUpdate");
    }

    @Override
    public void onVersionFound(VersionInfo version) {
        // Free space and the package size are compared in the same unit; for example, with less
        // free space than a package of 120 MB, the low-space dialog appears and no download
        // starts.
        long availableSpace = AllInApkUpgradeClient.getFreeSpace();
        if (availableSpace < version.getSize()) {
            // Only one low-space dialog exists at a time; a repeated version report while it is
            // still referenced does nothing.
            if (spaceRef == null || spaceRef.get() == null) {
                SpaceNotEnoughDialog dialog = new SpaceNotEnoughDialog(GlobalData.getCurrentActivity());
                dialog.bind(version, this);
                dialog.show();
                spaceRef = new WeakReference<>(dialog);
            }
        } else {
            // If a progress dialog or update prompt is already referenced, the flow is under way,
            // so a repeated version report leaves the screen as it is.
            if (downloadRef != null && downloadRef.get() != null) {
                return;
            }

            if (downloadRef != null && downloadRef.get() != null) {
                return;
            }

            if (updateTipRef != null && updateTipRef.get() != null) {
                return;
            }
            Flog.warn("DefaultApkUpgradeListen", "startUpdate show updateTipdialog");
            if (version.isForce()) {
                UpdateTipDialog updateTipDialog = new UpdateTipDialog(GlobalData.getCurrentActivity()).bind(version, this);
                updateTipDialog.show();
                // Keeping this reference lets startDownload find the prompt and dismiss it when
                // its download button is pressed.
                updateTipRef = new WeakReference<>(updateTipDialog);
            } else {
                UpdateTipDialog updateTipDialog = new UpdateTipDialog(GlobalData.getCurrentActivity()).bind(version, this);
                updateTipDialog.show();
                updateTipRef = new WeakReference<>(updateTipDialog);
            }
        }
    }

    @Override
    public void onDownloaded(VersionInfo version) {
        // A showing progress dialog is closed through its own dismiss(), which sets its cancelled
        // flag so its close handler skips clearDialogs; installation is then requested at once.
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.get().dismiss();
            downloadRef.clear();

            AllInApkUpgradeClient.installUpgrade(GlobalData.getCurrentActivity());
        }
        // An install prompt is created whenever none is referenced, even after installUpgrade was
        // just called above; its button leads to showInstallTip, which requests installation
        // again.
        if (installTipRef != null && installTipRef.get() != null) {
            return;
        }
        InstallTipDialog installTipDialog = new InstallTipDialog(GlobalData.getCurrentActivity())
                .bind(version, this);
        installTipRef = new WeakReference<>(installTipDialog);
        installTipDialog.show();
    }

    @Override
    public void onStart() {
        // The callback is ignored until startDownload has created the progress dialog; after that
        // it re-posts the current percentage text only.
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.get().refreshProgressText();
        }
    }

    @Override
    public void onProgress(int progress) {
        // The value is passed through unchanged and the dialog shows it as a percentage, so 42 is
        // shown as "42%".
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.get().setProgress(progress);
        }
    }

    @Override
    public void onError() {
        // This switches the progress dialog to its failure state; its retry button calls
        // startDownload again, which reuses this same dialog because downloadRef still holds it.
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.get().showDownloadFailed();
        }
    }

    /**
     * Reached from the update prompt's button and from the progress dialog's retry button; a null
     * version is ignored.
     */
    public void startDownload(VersionInfo version) {
        if (version == null) {
            return;
        }

        // The prompt is closed through UpdateTipDialog.dismiss(), which marks it cancelled so its
        // close handler does not call clearDialogs and pause the download that is about to begin.
        if (updateTipRef != null && updateTipRef.get() != null) {
            updateTipRef.get().dismiss();
            updateTipRef.clear();
        }

        // On a retry the showing dialog is kept; a new one is built only when none is referenced
        // or it was collected. The download is started in either case.
        if (downloadRef == null || (downloadRef != null && downloadRef.get() == null)) {
            DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
            downloadProgressDialog.show(version, GlobalData.getCurrentActivity(), this);
            downloadRef = new WeakReference<>(downloadProgressDialog);
        }
        AllInApkUpgradeClient.startUpgradeDownload(GlobalData.getCurrentActivity());
    }

    /**
     * Reached from the install prompt's button. The progress dialog is closed quietly, an install
     * prompt is made to exist, and installation is requested on every press.
     */
    public void showInstallTip(VersionInfo versionInfo) {
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.get().dismiss();
            downloadRef.clear();
        }

        if (installTipRef == null || (installTipRef != null && installTipRef.get() == null)) {
            InstallTipDialog installTipDialog = new InstallTipDialog(GlobalData.getCurrentActivity())
                    .bind(versionInfo, this);
            installTipDialog.show();
            installTipRef = new WeakReference<>(installTipDialog);
        }
        AllInApkUpgradeClient.installUpgrade(GlobalData.getCurrentActivity());
    }

    /**
     * Reached from the dialogs' close handlers. Only the references are dropped, so the next
     * onVersionFound can show new dialogs; then the upgrade is paused.
     */
    public void clearDialogs() {
        if (spaceRef != null && spaceRef.get() != null) {
            spaceRef.clear();
        }
        if (updateTipRef != null && updateTipRef.get() != null) {
            updateTipRef.clear();
        }
        if (downloadRef != null && downloadRef.get() != null) {
            downloadRef.clear();
        }
        AllInApkUpgradeClient.pauseUpgrade(GlobalData.getCurrentActivity());
    }

    /**
     * Reached when the install prompt is closed; dropping the reference makes onDownloaded or
     * showInstallTip build a new prompt, and the upgrade is resumed.
     */
    public void clearInstallTip() {
        if (installTipRef != null && installTipRef.get() != null) {
            installTipRef.clear();
        }
        AllInApkUpgradeClient.resumeUpgrade(GlobalData.getCurrentActivity());
    }
}
