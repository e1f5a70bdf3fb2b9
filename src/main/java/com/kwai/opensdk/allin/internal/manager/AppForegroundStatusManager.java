/*
 * Tracks whether the app is in the foreground by counting started activities. Each
 * onActivityStarted raises the count and each onActivityStopped lowers it, and listeners hear
 * about a change only when the count leaves zero or returns to it. Entering the foreground passes
 * a start mode and the activity that was started; leaving it passes how long the foreground
 * lasted, measured from the time saved on entry. onActivityCreated feeds the start mode by noting
 * a restored state bundle. Listeners sit in a copy-on-write list, so adding one while an event is
 * being dispatched does not disturb that loop.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AppForegroundStatusManager implements Application.ActivityLifecycleCallbacks {

    private static AppForegroundStatusManager instance;

    /**
     * Number of activities between start and stop; the guarded decrement keeps it from going below
     * zero.
     */
    private int activityCount = 0;
    private boolean isForeground = false;
    /**
     * Set when any activity is created from a saved Bundle and cleared on the next foreground
     * entry, where it turns start mode 1 into 3.
     */
    private boolean launchedWithState = false;
    private long foregroundStartTime;
    private CopyOnWriteArrayList<AppForegroundChangeListener> listeners;
    private Activity resumedActivity;

    public static AppForegroundStatusManager getInstance() {
        if (null == instance) {
            synchronized (AppForegroundStatusManager.class) {
                if (null == instance) {
                    instance = new AppForegroundStatusManager();
                }
            }
        }
        return instance;
    }

    private AppForegroundStatusManager() {
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Flog.verbose("AppForegroundStatusTracker ", "onActivityCreated activity=" + activity.getClass().getSimpleName());
        if (null != bundle) {
            launchedWithState = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchForeground(activity);
        Flog.verbose("AppForegroundStatusTracker ","onActivityStarted activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Flog.verbose("AppForegroundStatusTracker ", "onActivityResumed activity=" + activity.getClass().getSimpleName());
        resumedActivity = activity;
        Flog.verbose("AppForegroundStatusTracker ", " setActivityResumed"+activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Flog.verbose("AppForegroundStatusTracker ", "onActivityPaused activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchBackground();
        Flog.verbose("AppForegroundStatusTracker ","onActivityStopped activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Flog.verbose("AppForegroundStatusTracker ", "onActivitySaveInstanceState activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Flog.verbose("AppForegroundStatusTracker ", "onActivityDestroyed activity=" + activity.getClass().getSimpleName());
    }

    /**
     * Adding a listener that is already present, compared by equals, does nothing, so no listener
     * is called twice for one event.
     */
    public void addListener(AppForegroundChangeListener appForegroundChangeListener) {
        if (listeners.contains(appForegroundChangeListener)) {
            return;
        }
        listeners.add(appForegroundChangeListener);
    }

    /**
     * Only the step from zero to one started activity notifies listeners. isForeground is set true
     * here and never cleared, so mode 1 (no saved state) or mode 3 (saved state) can appear only
     * on the first entry, and every later return to the foreground reports mode 2.
     */
    private void dispatchForeground(Activity activity) {
        int lastActivityCount = activityCount;
        ++activityCount;
        if (0 == lastActivityCount) {
            int startMode = 1;
            if (!isForeground) {
                if (launchedWithState) {
                    startMode = 3;
                }
            }
            if (isForeground) {
                startMode = 2;
            }

            isForeground = true;
            launchedWithState = false;
            foregroundStartTime = System.currentTimeMillis();
            Flog.verbose("AppForegroundStatusTracker ", "app is foreground. start mode=" + startMode);
            for (AppForegroundChangeListener appForegroundChangeListener : listeners) {
                appForegroundChangeListener.onForegroundChanged(true, startMode, 0, activity);
            }
        }
        Flog.verbose("AppForegroundStatusTracker ", "app is foreground.");
    }

    private void dispatchBackground() {
        if (activityCount > 0) {
            --activityCount;
        }
        if (0 == activityCount) {
            resumedActivity = null;
            // The duration runs from the last foreground entry to now: an entry at 1000 ms and a
            // last stop at 6000 ms gives 5000. Background events always pass start mode 0 and a
            // null activity.
            long foregroundDurationInMills = System.currentTimeMillis() - foregroundStartTime;
            Flog.verbose("AppForegroundStatusTracker ", "app is background. foregroundDurationInMills=" + foregroundDurationInMills);
            for (AppForegroundChangeListener appForegroundChangeListener : listeners) {
                appForegroundChangeListener.onForegroundChanged(false, 0, foregroundDurationInMills, null);
            }
        }
    }

    public interface AppForegroundChangeListener {
        void onForegroundChanged(boolean isForeground, int startMode, long foregroundDurationInMills, Activity activity);
    }
}
