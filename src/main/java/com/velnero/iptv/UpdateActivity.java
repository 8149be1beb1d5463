/*
 * Offers an update only when ValidateActivity.net_version is greater than current_version. The
 * package is downloaded on a worker thread into the app's private files directory as update.apk.
 * Control then returns to the UI thread, which closes the progress dialog and opens the installer
 * only if bytes arrived. Every path ends in finish.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Updates the app: when the portal reports (CTCVersion) a version newer than this one, asks,
 * downloads the package from the address the portal set (CTCSetUpdate; else the Setup screen's)
 * and hands it to the system installer. Otherwise says there is nothing newer and closes.
 */
public class UpdateActivity extends Activity {
	private ProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.add(this);
		// An equal version counts as up to date, as does an older one.
		if (ValidateActivity.net_version <= ValidateActivity.current_version) {
			Toast.makeText(this, getString(R.string.tip2_update), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.update_title))
				.setMessage(getString(R.string.tip_update))
				.setPositiveButton(getString(R.string.update2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	private void download() {
		// The "update" key in the "myconfig123" preferences wins; the key in "data" is only the
		// default, and "" is used when neither has one.
		final String url = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getString("update",
				getSharedPreferences("data", Context.MODE_PRIVATE).getString("update", ""));
		final File apk = new File(getFilesDir(), "update.apk");
		progress = ProgressDialog.show(this, getString(R.string.update_title),
				getString(R.string.loading_text));
		new Thread(new Runnable() {
			public void run() {
				// The old file is deleted first, so after a failed download the length is 0 and
				// install opens nothing instead of a stale package.
				apk.delete();
				try {
					ValidateActivity.tv.downloadFile(url, apk.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The dialog and startActivity must run on the UI thread, so install is posted
				// back to it after the blocking download.
				runOnUiThread(new Runnable() {
					public void run() {
						install(apk);
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		progress.dismiss();
		if (apk.length() > 0) {
			// The file sits in app-private storage, so it is made world-readable for the
			// installer, which runs as a different app.
			apk.setReadable(true, false);
			Toast.makeText(this, getString(R.string.update_ok), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}
}
