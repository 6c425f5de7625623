/*
 * Stand-in for the analytics library's EasyTracker (an outside tracking service that is not
 * rebuilt here). It only records, in memory, the screens that were started and stopped.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static EasyTracker instance;
	private final List<String> screens = new ArrayList<String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		screens.add("start " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		screens.add("stop " + activity.getClass().getName());
	}

	public List<String> getScreens() {
		return screens;
	}
}
