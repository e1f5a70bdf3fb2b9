/*
 * Keeps a static list of DispatchTask instances and fans lifecycle events out to them: startup,
 * restore, pause, foreground, destroy, network availability and permission results. The static
 * initializer works only in the main process. There it hooks foreground changes and permission
 * callbacks and registers the built-in tasks; in any other process the list starts empty. Each
 * dispatch method runs on a background thread, calls the matching hook on every task in list
 * order, and logs any task that throws before moving on to the next. Network changes arrive
 * through registerNetworkReceiver and onConnectivityChanged.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.receiver.NetworkChangeReceiver;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.task.AppInitTask;
import com.kwai.opensdk.allin.internal.task.CdnDownloadTask;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.allin.internal.task.IdentifierCollectionTask;
import com.kwai.opensdk.allin.internal.task.UpdateTask;
import com.kwai.opensdk.allin.internal.task.UserFeedBackStatusTask;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class TaskDispatchManager {

    /**
     * CopyOnWriteArrayList lets the dispatch loops walk a snapshot while other threads add tasks
     * through getTasks.
     */
    private static CopyOnWriteArrayList<DispatchTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so the first foreground event after the class loads always dispatches, because
     * the difference is far above 20 minutes.
     */
    private static long lastForegroundTime = 0;

    static {
        if (AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
            AppForegroundStatusManager.getInstance().addListener(new AppForegroundStatusManager.AppForegroundChangeListener() {
                @Override
                public void onForegroundChanged(boolean isForeground, int startMode, long foregroundDurationInMills, Activity activity) {
                    if (isForeground) {
                        long currentTime = System.currentTimeMillis();
                        // 20 * 60 * 1000 = 1,200,000 ms. A return to foreground 19 minutes after
                        // the last foreground event does not dispatch, while one after 21 minutes
                        // does. The timestamp updates on every foreground event, skipped ones
                        // included, so frequent switching keeps putting the next dispatch off.
                        if (currentTime - lastForegroundTime > 20 * 60 * 1000) {
                            dispatchForeground();
                        }
                        lastForegroundTime = currentTime;
                    }
                }
            });

            // Only onRequestPermissionsResult is overridden, and it forwards straight to
            // dispatchPermissionResult.
            ActivityLifeCycleListenerImpl listener = new ActivityLifeCycleListenerImpl() {

                @Override
                public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                    dispatchPermissionResult(activity, requestCode, permissions, grantResults);
                }
            };

            GlobalData.addActivityLifeCycleListener(listener);

            // 内置任务
            tasks.add(new ConfigTask());
            // List order is call order in every dispatch loop, starting with the config task added
            // just above.
            tasks.add(new UpdateTask());
            tasks.add(new ActionTask());
            tasks.add(ABConfigTask.getInstance());
            tasks.add(new UserFeedBackStatusTask());
            tasks.add(new AppInitTask());

            tasks.add(new CdnDownloadTask());
            tasks.add(new IdentifierCollectionTask());
        }
    }

    /**
     * This is the only dispatcher that checks the process itself. The others rely on the list,
     * which the static block fills only in the main process.
     */
    public static void dispatchStartup() {
        if (!AllInSdkUtil.isMainProcess(GlobalData.getApplication())) {
            return;
        }
        // The loop runs asynchronously, so this method returns before any hook has finished.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        // Catching Throwable, which includes Errors, keeps one failing task from
                        // stopping the tasks after it.
                        task.onStartup();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Runs asynchronously like the others, so tasks may still be inside onDestroy after this
     * method has returned.
     */
    public static void dispatchDestroy() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onDestroy();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    public static void dispatchRestore() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onRestore();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    public static void dispatchPause() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onPause();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The static foreground listener calls this only after the 20-minute gap has passed.
     */
    public static void dispatchForeground() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onForeground();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    public static void dispatchNetworkAvailable() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onNetworkAvailable();
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The arrays reach every task as the same instances, so a task that modifies them changes what
     * later tasks see.
     */
    public static void dispatchPermissionResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (DispatchTask task : tasks) {
                    try {
                        task.onPermissionResult(activity, requestCode, permissions, grantResults);
                    } catch (Throwable th) {
                        Flog.error("TaskDespatchManager", th.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Each call creates and registers a new NetworkChangeReceiver for connectivity broadcasts, so
     * calling it twice yields two receivers.
     */
    public static void registerNetworkReceiver(Context context) {
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Broadcasts that report no connection are ignored, as are all broadcasts in other processes.
     * Tasks therefore hear onNetworkAvailable only when a connection exists.
     */
    public static void onConnectivityChanged(Context context, Intent intent) {
        // 无网络
        if (!NetworkUtil.isConnected(context)) {
            return;
        }

        if (!AllInSdkUtil.isMainProcess(context)) {
            return;
        }
        dispatchNetworkAvailable();
    }

    /**
     * Returns the live list, not a copy, so tasks added through it join every later dispatch.
     */
    public static CopyOnWriteArrayList<DispatchTask> getTasks() {
        return tasks;
    }

    /**
     * Every hook is an empty default, so a subclass overrides only the events it needs. Hooks run
     * on the background thread of the dispatcher that calls them.
     */
    public static abstract class DispatchTask {
        public void onStartup() {
        }

        public void onRestore() {
        }

        public void onPause() {
        }

        public void onForeground() {
        }

        public void onDestroy() {
        }


        public void onNetworkAvailable() {
        }

        public void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        }

    }
}
