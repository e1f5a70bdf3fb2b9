/*
 * Tracks whether the app is in the foreground by counting started activities from Android
 * lifecycle callbacks. When the count rises from zero, listeners get a foreground event with a
 * start mode; when it falls to zero, they get a background event with the time spent in front. It
 * also remembers the last resumed activity and whether a created activity was restored from saved
 * state, which feeds the start mode. Events only fire once the instance is registered with an
 * Application for activity lifecycle callbacks.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.common.util.LogUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppForegroundStatusTracker ";

    private static AppForegroundTracker instance;
    /**
     * Number of activities started but not yet stopped; 0 means the app is in the background.
     */
    private int startedCount = 0;
    /**
     * Set on the first foreground event and never cleared in this class, so every later return
     * from the background is reported as STATUS_SWITCH.
     */
    private boolean foreground = false;
    /**
     * Set when an activity is created with saved state and cleared on each foreground event; it
     * only matters while foreground is still false.
     */
    private boolean restored = false;

    private Activity resumedActivity;

    //进入前台的时间，在进入前台时赋值
    private long foregroundStartMillis;

    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered
     * without disturbing the loop.
     */
    private CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();

    private AppForegroundTracker() {
    }

    /**
     * Double-checked locking creates the single instance on the first call; later calls skip the
     * lock.
     */
    public static AppForegroundTracker getInstance() {
        if (instance == null) {
            synchronized (AppForegroundTracker.class) {
                if (instance == null) {
                    instance = new AppForegroundTracker();
                }
            }
        }
        return instance;
    }

    private void onAppForeground(Activity activity) {
        // The count before the increment decides whether this start is the move out of the
        // background. For example, starting a second activity while one is already started gives
        // 1, so no event fires.
        int startStatusCount = startedCount;
        startedCount++;

        if (startStatusCount == 0) {
            int startMode;
            // RESTORED applies only if the app was never in the foreground but an activity came
            // back from saved state; otherwise the mode is FIRST_START. The check below replaces
            // either with SWITCH whenever foreground is already set.
            if (!foreground && restored) { //页面存在，且页面跳转回来
                startMode = STATUS_RESTORED;
            } else { //页面第一次启动或者退出之后再次启动
                startMode = STATUS_FIRST_START;
            }

            if (foreground) { //页面在前台，且页面跳转过来
                startMode = STATUS_SWITCH;
            }

            foreground = true;
            restored = false;

            // Stamped so onAppBackground can report how long this foreground period lasted.
            foregroundStartMillis = System.currentTimeMillis();
            LogUtil.d(TAG, "app is foreground. start mode=" + startMode);
            for (ForegroundListener listener : listeners) {
                //记录启动方式
                listener.onForegroundChanged(true, startMode, 0, activity);
            }
        }

        LogUtil.d(TAG, "app is foreground.");
    }

    private void onAppBackground() {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start.
        if (startedCount > 0) {
            startedCount--;
        }

        // When the last started activity stops, the resumed activity is dropped and listeners get
        // false, start mode 0, the elapsed milliseconds and a null activity. For example, a
        // foreground stamp of 10000 and a stop at 25000 report 15000.
        if (startedCount == 0) {
            resumedActivity = null;
            long foregroundDurationInMills = System.currentTimeMillis() - foregroundStartMillis;
            LogUtil.d(TAG, "app is background. foregroundDurationInMills=" + foregroundDurationInMills);
            for (ForegroundListener listener : listeners) {
                listener.onForegroundChanged(false, 0, foregroundDurationInMills, null);
            }
        }
    }

    /**
     * A listener already in the list, by equals, is not added again, so it is notified once per
     * event.
     */
    public void addListener(ForegroundListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public void removeListener(ForegroundListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onActivityCreated activity=" + activity.getClass().getSimpleName());
        // A non-null saved state means the activity is being recreated, which marks the next
        // foreground event as a possible restore.
        if (savedInstanceState != null) {
            //页面被放到后台之后再回来，此时会进入Create方法，所以要将这里记录一下
            restored = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtil.d(TAG, "onActivityDestroyed activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtil.d(TAG, "onActivityPaused activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtil.d(TAG, "onActivityResumed activity=" + activity.getClass().getSimpleName());
        // Not cleared on pause; onAppBackground clears it only when the last started activity
        // stops.
        resumedActivity = activity;
        LogUtil.d(TAG, " setActivityResumed" + resumedActivity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtil.d(TAG, "onActivitySaveInstanceState activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only start and stop drive the counter; the other callbacks log or record state.
        this.onAppForeground(activity);
        LogUtil.d(TAG, "onActivityStarted activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.onAppBackground();
        LogUtil.d(TAG, "onActivityStopped activity=" + activity.getClass().getSimpleName());
    }

    /**
     * 正常启动
     */
    public static final int STATUS_FIRST_START = 1;
    /**
     * 切换启动
     */
    public static final int STATUS_SWITCH = 2;
    /**
     * 进程被回收之后重建
     */
    public static final int STATUS_RESTORED = 3;


    /**
     * On foreground, startMode is one of the STATUS_ constants and the duration is 0. On
     * background, startMode is 0 and the activity is null.
     */
    public static interface ForegroundListener {
        void onForegroundChanged(boolean isForeground, int startMode, long foregroundDurationInMills, Activity activity);
    }
}
