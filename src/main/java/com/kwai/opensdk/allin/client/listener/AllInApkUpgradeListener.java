/*
 * Upgrade callbacks: the found and downloaded events carry the VersionInfo, while progress is a
 * plain int.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;

public interface AllInApkUpgradeListener {

    void onStart();

    void onProgress(int progress);

    void onVersionFound(VersionInfo version);

    void onNoUpdate();

    void onDownloaded(VersionInfo version);

    void onError();

}
