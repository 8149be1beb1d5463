/*
 * Sets up a full-screen about screen with no title bar and appends text lines from
 * ValidateActivity.tv into two text views. It adds itself to ActivityStack when created and
 * removes itself when destroyed.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends Activity {
	private static TextView text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.add(this);
		// requestWindowFeature has to run before setContentView, because a window feature cannot
		// be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);
		String custom = ValidateActivity.tv.custom();
		 // The line from u is skipped for the three custom values listed here; any other value
		 // gets it.
		 if(!custom.equals("chuangshi")&&!custom.equals("freedtv")&&!custom.equals("huanqiu-v3ng")){
			 u();
		 }
		 // The proxyName line is appended for every custom value.
		 proxyName();
	}
	public void u() {
		text = (TextView) findViewById(R.id.textView7);
		text.append(ValidateActivity.tv.u() + "\n");
	}
	public void proxyName() {
		TextView ptext = (TextView) findViewById(R.id.textView9);
		ptext.append(ValidateActivity.tv.proxyName + "\n");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}
}
