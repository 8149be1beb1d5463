package com.velnero.iptv;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * A toast shown for a given number of milliseconds; a new one replaces the one still shown.
 */
public class CustomToast {
	private static Toast mToast = null;

	public static void showToast(Context context, String text, int duration) {
		if (mToast != null)
			mToast.cancel();
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		mToast = toast;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				toast.cancel();
			}
		}, duration);
		toast.show();
	}
}
