/*
 * Keeps an ordered list of live activities, built from Android lifecycle callbacks, and forwards
 * each create, start, resume, pause, stop and destroy event to the listeners that GlobalData
 * returns, after updating the list. getTopActivity reads the same list from its end to find the
 * most recent activity that is not finishing. The callbacks arrive only once this object is
 * registered with the Application as its lifecycle callbacks.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifeCycleManager  implements Application.ActivityLifecycleCallbacks {
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance, so
	 * every caller shares one activity list.
	 */
	private static ActivityLifeCycleManager instance = new ActivityLifeCycleManager();
	/**
	 * Trace for one activity A: create, start and resume give [A, A, A]; pause and stop leave [A];
	 * only destroy empties it, so a stopped activity can still be returned by getTopActivity.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	private ActivityLifeCycleManager(){}

	public static ActivityLifeCycleManager getInstance() {
		return instance;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		Flog.debug("ACTIVITY_Create",activity.getClass().getName());
		// Appended here and again on start and resume, so one activity can hold several entries;
		// pause, stop and destroy each remove only its first occurrence.
		activities.add(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onCreate(activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Flog.debug("ACTIVITY_Started", activity.getClass().getName());
		activities.add(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onStart(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Flog.debug("ACTIVITY_Resume", activity.getClass().getName());
		activities.add(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onResume(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Flog.debug("ACTIVITY_Pause", activity.getClass().getName());
		activities.remove(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onPause(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Flog.debug("ACTIVITY_Stopped", activity.getClass().getName());
		activities.remove(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onStop(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
		for(ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListeners()) {
			listener.onDestroy(activity);
		}
	}

	/**
	 * Walks the list from its last entry backwards and returns the first entry that is non-null
	 * and not finishing. For [A, B] with B finishing it returns A. It returns null for an empty
	 * list or when every entry is finishing.
	 */
	public Activity getTopActivity() {
		Flog.debug("ACTIVITY_get", "size:"+activities.size());
		if(activities!=null && activities.size()>0) {
			Flog.debug("ACTIVITY_get", "name:"+activities.get(activities.size()-1));
			for(int i = activities.size()-1; i>=0;i--) {
				Activity activity = activities.get(i);
				if(activity!=null && !activity.isFinishing()){
					return activity;
				}
			}
		}

		return null;
	}
}
