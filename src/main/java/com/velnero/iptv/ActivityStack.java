package com.velnero.iptv;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Activities call add from onCreate and remove from onDestroy. finish closes every activity
 * still open, so that leaving live TV closes the app.
 */
public class ActivityStack {
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}
 
	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	public static void finish() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

}
