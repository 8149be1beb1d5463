/*
 * Opens the vod_url extra in the app's VideoView, shown full screen with a MediaController that
 * appears on touch to pause and seek.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;

/**
 * Plays vod_url full screen, with a media controller for pause and seek.
 */
public class VodPlayer extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vodlayout);
		ActivityStack.add(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout's view is the app's VideoView subclass, so the cast depends on vodlayout
		// declaring that class.
		VideoView video = (VideoView) findViewById(R.id.videoView);
		video.setMediaController(new MediaController(this));
		video.setVideoPath(getIntent().getStringExtra("vod_url"));
		video.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}
}
