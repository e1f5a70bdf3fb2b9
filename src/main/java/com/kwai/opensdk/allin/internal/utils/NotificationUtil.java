/*
 * Holds one broadcast receiver that handles a notification click. When the intent carried in the
 * click resolves to an exported activity, the receiver reports the click and opens that activity;
 * otherwise it opens this app's details page in the system settings.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.push.PushImpl;

public class NotificationUtil{

    private static int notificationId = 1;

    private static NotificationUtil instance = new NotificationUtil();

    private BroadcastReceiver clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable uriIntent = intent.getParcelableExtra("uriIntent");
            // The "uriIntent" extra is started only after launchableIntent accepts it. Otherwise
            // this app's details screen in the system settings is started.
            Intent realIntent = uriIntent instanceof Intent ? launchableIntent(context, (Intent) uriIntent) : null;
            if(realIntent != null){
                // Reports the launched intent's "data" extra as an "ack_click" push event before
                // starting it.
                PushImpl.reportPush("ack_click", realIntent.getStringExtra("data"));
                context.startActivity(realIntent);
            }else{
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.setData(Uri.fromParts("package",
                        GlobalData.getApplication().getPackageName(), null));
                context.startActivity(settingsIntent);
            }
            Flog.debug("push","点击监听");
            // The receiver unregisters itself from the application after one broadcast, so each
            // registration handles exactly one click.
            GlobalData.getApplication().unregisterReceiver(NotificationUtil.this.clickReceiver);
        }
    };

    /**
     * Changes target in place: clears its selector and every URI-grant flag so the launch carries
     * no URI permissions. Returns target only if it resolves to an exported activity, otherwise
     * null.
     */
    private static Intent launchableIntent(Context context, Intent target) {
        target.setSelector(null);
        target.setFlags(target.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        ActivityInfo info = target.resolveActivityInfo(context.getPackageManager(), 0);
        return info != null && info.exported ? target : null;
    }

}
