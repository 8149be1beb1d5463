package com.velnero.iptv;

import android.app.Activity;

/**
 * Activities call add from onCreate and remove from onDestroy.
 */
public class ActivityStack {

	public static void add(Activity activity) {
	}
 
	public static void remove(Activity activity) {
	}

	public static void finish() {
	}

}
