/*
 * Checks that PermissionUtil drops a second request for the same permission while one is still
 * open, comparing names by value, and that a result handled through the bridge manager closes the
 * open request so the next one goes out at once. The permission strings are built at run time so
 * equal but distinct objects reach the utility.
 */
package com.kwai.opensdk.allin.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class PermissionUtilTest {

    @Test
    public void theSameRequestWhileOneIsOpenIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // permission names built at run time, equal but not the same objects
        String storage = new StringBuilder("android.permission.").append("WRITE_EXTERNAL_STORAGE").toString();
        PermissionUtil.requestPermission(activity, new String[]{storage},
                PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
        // new String(storage) is a second object with the same text; this is the request that must
        // be dropped.
        PermissionUtil.requestPermission(activity, new String[]{new String(storage)},
                PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);

        // The result goes through WebViewJsBridgeProxyManager with the storage request code and a
        // grant, and closes the open request; null is passed for its first argument.
        new WebViewJsBridgeProxyManager().handlePermissionResult(null, activity,
                PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode(), new String[]{storage},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // nothing is open any more, so the next request is made at once
        PermissionUtil.requestPermission(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                PermissionUtil.PermissionType.READ_PHONE_STATE);
        // Only a request made at once reaches the activity, so the last requested code being
        // READ_PHONE_STATE's shows nothing was left open.
        assertEquals(PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode(),
                shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
