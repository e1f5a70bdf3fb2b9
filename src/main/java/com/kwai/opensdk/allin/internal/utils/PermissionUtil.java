/*
 * Serializes runtime permission requests per activity on Android 6.0+. requestPermission posts its
 * work through ThreadUtil.runOnMain. There it sends the request at once when the activity has none
 * outstanding, drops an exact duplicate of the outstanding one, and queues anything else.
 * pendingRequests holds the single outstanding request per activity and pendingRunnables the
 * queued sends. A lifecycle listener registered at class load clears the outstanding entry when a
 * result with its code arrives and starts the next queued send, which then becomes outstanding.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android 6.0动态权限封装
 */
public class PermissionUtil {

    /**
     * 申请权限通用类型, 包括读写和电话权限
     */
    public enum PermissionType {

        READ_WRITE_EXTERNAL_STORAGE(10002),
        READ_PHONE_STATE(10003),
        INIT_PERMISSION(10004),;

        private int requestCode;

        PermissionType(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    static {
        // Registered once at class initialization. The callback reads the maps only when a result
        // arrives, after the static fields below have been assigned.
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl(){

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                // A result whose code differs from the outstanding one leaves the entry and the
                // queue untouched.
                if (pendingRequests.get(activity) != null) {
                    if (pendingRequests.get(activity).first == requestCode) {
                        pendingRequests.remove(activity);
                        dispatchPendingRunnable(activity);
                    }
                }
            }
        });
    }


    /**
     * 当前正在等待申请的权限队列
     */
    private static Map<Activity, List<Runnable>> pendingRunnables = new HashMap<>();

    /**
     * Starts only the head of the queue; the rest wait for later results.
     */
    static void dispatchPendingRunnable(Activity activity) {
        runPendingRunnable(activity);
    }

    /**
     * 检测是否有权限
     *
     * @param permission 申请的权限
     * @return 是否有权限
     */
    public static boolean hasPermission(String permission) {
        // Below Android 6.0 permissions are granted at install, so true is returned; true is also
        // kept if the check throws.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                hasPermission = GlobalData.getApplication().checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
            }
        }
        return hasPermission;
    }

    /**
     * 当前正在进行申请权限的队列
     */
    private static Map<Activity, Pair<Integer, String[]>> pendingRequests = new HashMap<>();


    /**
     * Removes and runs the first queued send, if any; an activity with no list or an empty list is
     * left as is.
     */
    private static void runPendingRunnable(Activity activity) {
        if (pendingRunnables.get(activity) != null) {
            List<Runnable> runnables = pendingRunnables.get(activity);
            if (runnables.size() > 0) {
                Runnable pendingRunnable = runnables.get(0);
                runnables.remove(0);
                pendingRunnable.run();
            }
        }
    }

    /**
     * 申请权限
     *
     * @param type 权限类型, 参考{@link PermissionType}
     */
    public static void requestPermission(final Activity activity, final String[] permissions, final PermissionType type) {
        // Does nothing below Android 6.0 or for a finishing activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.isFinishing()) {
                return;
            }
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A finishing activity drops its queue and its outstanding entry, so no
                    // further sends run for it.
                    if(activity.isFinishing()) {
                        pendingRunnables.remove(activity);
                        pendingRequests.remove(activity);
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Recorded before the request is sent, so any later call sees it as
                        // outstanding.
                        pendingRequests.put(activity, Pair.create(type.getRequestCode(), permissions));
                        activity.requestPermissions(permissions, type.getRequestCode());
                    }
                }
            };

            ThreadUtil.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (pendingRequests.get(activity) != null) {
                        boolean duplicate = false;
                        Pair<Integer, String[]> pair = pendingRequests.get(activity);
                        // A duplicate needs the same request code and the same permissions in the
                        // same order; a reordered array is queued instead.
                        if (pair.first == type.getRequestCode() && pair.second.length == permissions.length) {
                            duplicate = true;
                            for (int i = 0; i < pair.second.length; i++) {
                                if (!pair.second[i].equals(permissions[i])) {
                                    duplicate = false;
                                    break;
                                }
                            }
                        }

                        if (duplicate) {
                            return;
                        }
                        // another request is in progress, queue this one until its result arrives
                        List<Runnable> runnables = pendingRunnables.get(activity);
                        if (runnables == null) {
                            runnables = new ArrayList<Runnable>();
                        }

                        // Queued sends run one per matching result, in the order they were added.
                        runnables.add(runnable);
                        pendingRunnables.put(activity, runnables);
                    } else {
                        runnable.run();
                    }
                }
            });
        }
    }
}
