/*
 * Full-screen live TV player: it builds a numbered channel list from ValidateActivity.tv, restores
 * the channel saved in the "myconfig123" preferences, and lets remote keys or touch switch
 * channels. A channel change runs from timeVideo through pRunnable into playVideo, which picks a
 * path by the URL scheme. Worker threads post coded messages to rHandler, which sets murl and
 * starts the VideoView on the main thread. The UI and those threads share gplayer_thread_started,
 * gplayer_port and gplayer_exiting to coordinate loads through mediaplayerload, whose returned
 * port the local playlist points at. The 200 ms mRunnable poll runs alongside and restarts murl
 * when asked.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoNoActivity extends Activity {

	// 定义视频对象
	private final String myTag = "MYTAG";
	private VideoView myVideoView = null;
	/**
	 * One map per channel, in tv index order: "ItemTitle" and a zero-padded 1-based "ItemId", e.g.
	 * index 4 gives "005". Because of this order, ItemId minus one is the index passed to
	 * getVideoUrl.
	 */
	private ArrayList<HashMap<String, String>> myDataList = null;
	// 定义菜单翻页号和索引号和
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;

	// 定义菜单控件
	private TextView pageNumView = null;
	private TextView pageAllView = null;
	private TextView leftDayView = null;
	private MyListView2 myListView = null;
	private LinearLayout myListLayout = null;
	private LinearLayout timeLayout = null;
	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;
	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;
	private Button buttonleft;
	private Button buttonright;

	/**
	 * Runs the hide and commit timers for the overlays on the main thread; each one is removed
	 * before it is reposted, so only the latest delay counts.
	 */
	private Handler myTimerHandler = null;
	private Runnable listHideRunnable = null;
	private Runnable upDownHideRunnable = null;
	private Runnable numberPlayRunnable = null;

	/**
	 * Holds the digits typed so far; keyCodeAdd is their parsed value, the 1-based channel number
	 * being entered.
	 */
	private StringBuffer myStrkeyCode = null;
	private int keyCodeAdd = 0;

	private Runnable mRunnable = null;
	private Handler mHandler = null;
	private volatile boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	private volatile boolean gplayer_exiting = false;
	/**
	 * Port returned by the last mediaplayerload, or -1 while none is loaded or the load failed.
	 */
	private volatile int gplayer_port = -1;
	private String murl = null;
	private String url = null;
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Set by the up and down keys and reset to -1 when pRunnable runs or when the same channel is
	 * chosen again.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;
	private Handler pHandler = null;
	private Runnable pRunnable = null;
	private Runnable timelayerRunnable = null;
	/**
	 * 1-based id of the channel pRunnable will play; rHandler saves it as the last channel once
	 * playback starts.
	 */
	private String pHandler_PlayId = null;

	private MGtimerplayer timerplayer = null;
	private SeekBar mSeekbar = null;
	private TextView mTimenow = null;
	private TextView mTimetotal = null;
	private Toast udpTip = null;
	private Thread udp_thread = null;

	/**
	 * Setup order: layout, ActivityStack registration, full screen, listeners, timerplayer,
	 * channel data, timers, overlay positions, the poll, and last the restored channel. Playing
	 * comes last because it needs the list, the handlers and the views already in place.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videono);
		ActivityStack.add(this);
		myStrkeyCode = new StringBuffer();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 播放视频
		myVideoView = (VideoView) findViewById(R.id.videoView);
		myVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// a finished p2p stream is re-requested and restarted
						if (url != null && url.startsWith("p2p://")) {
							String arrs[] = url.split("/");
							String opts[] = arrs[3].split("\\.");
							ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), 0);
							String path = "http://127.0.0.1:9906/" + opts[0]
									+ "." + opts[1];
							System.out.println("#################### p2p reset path: "
									+ path);
							myVideoView.setVideoPath(path);
							myVideoView.start();
						}
					}
				});

		timerplayer = new MGtimerplayer();
		timerplayer.gemini_player_init(this, myVideoView, ValidateActivity.tv.getCpuID(),
				ValidateActivity.tv.GetMac());
		
		timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
		mSeekbar = (SeekBar) findViewById(R.id.timeSeekBar);
		mTimenow = (TextView) findViewById(R.id.timeNow);
		mTimetotal = (TextView) findViewById(R.id.timeTotal);
		// The seek bar gets the width that is left of 1120 px after the current-time and
		// total-time labels.
		mSeekbar.getLayoutParams().width = 1120 - mTimenow.getWidth() - mTimetotal.getWidth();

		myDataList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = null;
		int size = ValidateActivity.tv.urlSize();
		for (int i = 0; i < size; i++) {
			map = new HashMap<String, String>();
			map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
			map.put("ItemId", String.format("%03d", i + 1));
			myDataList.add(map);
		}

		myListView = (MyListView2) findViewById(R.id.listView);
		// A click plays the entry's ItemId through timeVideo, so it follows the same debounce as
		// key presses, and then closes the list.
		myListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						HashMap<String, String> map = (HashMap<String, String>) myListView
								.getItemAtPosition(position);
						String key = map.get("ItemId");
						timeVideo(key);
						myListLayout.setVisibility(View.GONE);
						myListLayout.clearFocus();
					}
				});
		myListView.setTextFilterEnabled(true);

		leftDayView = (TextView) findViewById(R.id.textView1);
		SharedPreferences sp = getSharedPreferences("myconfig123",
				MODE_PRIVATE);
		String left_days = sp.getString("leftdays", "0");
		pageNumView = (TextView) findViewById(R.id.textView2);
		TextView textView3 = (TextView) findViewById(R.id.textView3);
		textView3.setText("/");
		pageAllView = (TextView) findViewById(R.id.textView4);
		myListLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		Resources resources = this.getResources();
		Drawable drawable = resources.getDrawable(R.drawable.list_bg);
		myListLayout.setBackgroundDrawable(drawable);

		// 数字定位
		myNumView = (TextView) findViewById(R.id.numView);
		myNumLayout = (LinearLayout) findViewById(R.id.numLayout);

		// 上下键递减
		upDownView = (TextView) findViewById(R.id.updownView);
		upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

		// 左右翻页键
		buttonleft = (Button) findViewById(R.id.buttonleft);
		buttonleft.setFocusable(false);
		buttonleft.setText("<<");
		buttonleft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				leftListView();
			}
		});
		buttonright = (Button) findViewById(R.id.buttonright);
		buttonright.setFocusable(false);
		buttonright.setText(">>");
		buttonright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				rightListView();
			}
		});

		myTimerHandler = new Handler();
		// Hides the channel list; every interaction with the list reposts it 5 s ahead.
		listHideRunnable = new Runnable() {
			@Override
			public void run() {
				if (myListLayout.isShown()) {
					myListLayout.setVisibility(View.GONE);
					myListLayout.clearFocus();
				}
			}
		};
		upDownHideRunnable = new Runnable() {
			@Override
			public void run() {
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};
		// Commits a typed number 2 s after the last digit. keyCodeAdd 23 gives page 2 and row 2,
		// and 20 gives page 1 and row 9 because 20 % 10 - 1 is -1. The isShown check stops
		// rejected input, because dispatchKeyEvent posts this runnable before the range check and
		// then hides the layout.
		numberPlayRunnable = new Runnable() {
			@Override
			public void run() {
				if (myNumLayout.isShown()) {
					int myIndex2 = keyCodeAdd - 1;
					myPageCurrent = myIndex2 / 10;
					int myIndex = keyCodeAdd % 10 - 1;
					if (myIndex < 0) {
						myIndex = 9;
					}
					pageView();
					myListView.setSelection(myIndex);
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					String key = myDataList.get(keyCodeAdd - 1).get(
							"ItemId");

					timeVideo(key);
				}
			}
		};
		timelayerRunnable = new Runnable() {
			@Override 
			public void run() {
				if (timeLayout.isShown()) {
					timeLayout.setVisibility(View.GONE);
					timeLayout.clearFocus();
				}
			}
		};
		pHandler = new Handler();
		// Runs the debounced channel switch that timeVideo scheduled.
		pRunnable = new Runnable() {
			@Override
			public void run() {
				playVideo(pHandler_PlayId);
				up_down_index = -1;
			}
		};

		final LinearLayout layout = (LinearLayout) findViewById(R.id.progressBar);
		AbsoluteLayout.LayoutParams linearParams = (AbsoluteLayout.LayoutParams) layout
				.getLayoutParams();
		int width = linearParams.width;
		int height = linearParams.height;
		// Centres the progress overlay; for example a 1280 px screen and a 200 px wide overlay
		// give x = 640 - 100 = 540.
		linearParams.x = ValidateActivity.screenWidth / 2 - width / 2;
		linearParams.y = ValidateActivity.screenHeight / 2 - height / 2;
		layout.setLayoutParams(linearParams);

		AbsoluteLayout.LayoutParams myListLayoutParams = (AbsoluteLayout.LayoutParams) myListLayout
				.getLayoutParams();
		int myListLayoutwidth = myListLayoutParams.width;
		int myListLayoutheight = myListLayoutParams.height;
		Log.i("MYTAG ValidateActivity.screenWidth:", ValidateActivity.screenWidth + "#####");
		Log.i("MYTAG ValidateActivity.screenHeight:", ValidateActivity.screenHeight + "#####");
		// Only screens of at most 800x600 resize the list. It is pinned at the top left and
		// clamped to the screen, and the helper gets (screenHeight - 40) / 30, which is 18 for a
		// 600 px height.
		if (ValidateActivity.screenWidth > 800 || ValidateActivity.screenHeight > 600) {

		} else {
			myListLayoutParams.x = 0;
			myListLayoutParams.y = 0;
			myListLayoutParams.width = ValidateActivity.screenWidth <= myListLayoutwidth ? ValidateActivity.screenWidth
					: myListLayoutwidth;
			myListLayoutParams.height = ValidateActivity.screenHeight <= myListLayoutheight ? ValidateActivity.screenHeight
					: myListLayoutheight;
			myListLayout.setLayoutParams(myListLayoutParams);
			FixStyle.setListViewHeightBasedOnChildren(myListView,
					(ValidateActivity.screenHeight - 40) / 30);
		}

		mHandler = new Handler();
		// Polls every 200 ms for as long as the activity lives. It shows the progress overlay
		// while nothing plays and restarts murl when mediaplayerreopen() returns 1. It is removed
		// by the exit dialog and at onDestroy.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (myVideoView.isPlaying()) {
					layout.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
				}
				if (ValidateActivity.tv.mediaplayerreopen() == 1) {
					ValidateActivity.tv.sleep(1000);
					myVideoView.pause();
					if (murl != null) {
						myVideoView.setVideoPath(murl);
						myVideoView.start();
					}
				}
				mHandler.postDelayed(this, 200);
			}
		};
		mHandler.postDelayed(mRunnable, 200);

		// getIndex turns the saved 1-based id into a 0-based row; the saved id string is then
		// played directly.
		myListView.setSelection(getIndex());
		if (getIndexString() != null) {
			playVideo(getIndexString());
		}
	}

	/**
	 * Shows the playing channel as its 1-based number and title; currentId 4 shows "005  " and the
	 * title.
	 */
	private void setlayout() {
		TextView vv = (TextView) this.findViewById(R.id.text2);
		vv.setText(String.format("%03d", ValidateActivity.tv.currentId + 1) + "  " + ValidateActivity.tv.currentTitle);
	}

	private void setlayoutPause() {
		TextView vv = (TextView) this.findViewById(R.id.text2);
		vv.setText(String.format(getString(R.string.player16_text)));
	}

	public void timeVideo(String id) {
		int mid = Integer.parseInt(id) - 1;
		String new_url = null;
		if (ValidateActivity.tv.getVideoUrl(mid) != null) {
			new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
		}
		if (url != null && url.equals(new_url) && (!url.startsWith("udp://")))
			up_down_index = -1;
		else if (new_url != null) {
			// With no channel played yet, the id is played at once without waiting for the
			// debounce.
			if (url == null) {
				pHandler_PlayId = id;
				playVideo(id);
			}
			if (myVideoView != null && myVideoView.isPlaying()
					&& (!url.startsWith("udp://")) && url != null
					&& (!url.startsWith("udp://"))) {
				myVideoView.pause();
			}

			System.out.println("new_url=" + new_url);
			if (new_url.startsWith("udp://")) {
				pHandler_PlayId = id;
				pHandler.removeCallbacks(pRunnable);
				if (gplayer_thread_started) {
					pHandler.postDelayed(pRunnable, 1000);
				} else {
					pHandler.postDelayed(pRunnable, 500);
				}
			} else {
				pHandler_PlayId = id;
				pHandler.removeCallbacks(pRunnable);
				pHandler.post(pRunnable);
			}
		}
	}

	/**
	 * First stops the previous stream according to its scheme. It then resolves the new url and
	 * password with j2 and dispatches on the scheme; the slow steps run on a thread that reports
	 * to rHandler with codes 90 to 93, 102 or 103. If getVideoUrl returns null, url keeps the
	 * previous channel's value.
	 */
	public void playVideo(final String id) {

		if (url != null && !url.startsWith("p2p://")) {
			if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				if (myVideoView != null && myVideoView.isPlaying()) {
					myVideoView.pause();
				}
			} else if (url.startsWith("rtmp://") || url.startsWith("mms://")) {
				// An rtmp/mms stream is unloaded only when it has a port and no load is in
				// progress; stopping an in-progress load is left to the rtmp branch below.
				if (!gplayer_thread_started && gplayer_port > 0) {
					ValidateActivity.tv.mediaplayerunload();
				}
				if (myVideoView != null) {
					myVideoView.stopPlayback();
					myVideoView.pause();
				}
			}
		}

		int mid = Integer.parseInt(id) - 1;
		final String url_tmp = url;
		final String url_id = id;
		if (ValidateActivity.tv.getVideoUrl(mid) != null) {
			url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
		}
		String password_tmp = null;
		if (ValidateActivity.tv.getVideoPassword(mid) != null) {
			password_tmp = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoPassword(mid));
		}
		final String password = password_tmp;
		final String urlid = id;

		if (url != null) {
			if (url.startsWith("p2p://")) {
				setlayout();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("url", url);
						data.putString("password", password);
						msg.setData(data);
						msg.what = 90;
						// Any pending code-90 message is dropped first, so only the latest p2p
						// request is started.
						if (rHandler.hasMessages(90)) {
							rHandler.removeMessages(90);
						}
						rHandler.sendMessage(msg);
					}
				}).start();
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				setlayout();
				// A load still in progress with no port yet is ended before the http/rtsp stream
				// takes over the view.
				if (gplayer_thread_started && gplayer_port < 0) {
					ValidateActivity.tv.mediaplayerexit();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("url", url);
						msg.setData(data);
						msg.what = 91;
						if (rHandler.hasMessages(91)) {
							rHandler.removeMessages(91);
						}
						rHandler.sendMessage(msg);
					}
				}).start();
			} else if (url.startsWith("udp://")) {
				if (gplayer_thread_started) {
					url = url_tmp;
					CustomToast.showToast(this,
							getString(R.string.player13_text), 1000);
				} else {
					// The flag is set on the UI thread before the worker starts, so a udp request
					// arriving in between is refused.
					gplayer_thread_started = true;
					ValidateActivity.tv.mediaplayerunload();
					myVideoView.stopPlayback();
					myVideoView.pause();
					setlayout();
					// Interrupts the previous udp worker. It still shares the same flags and port
					// fields.
					if (udp_thread != null) {
						udp_thread.interrupt();
					}
					udp_thread = new Thread(new Runnable() {
						@Override
						public void run() {
							System.out.println("gplayer_thread_started is true 1");
							// The channel is saved as soon as the load starts, before playback is
							// confirmed.
							saveIndex(url_id);
							gplayer_port = -1;
							gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
							System.out.println("#################### port: "
									+ gplayer_port + "####################");
							if (gplayer_port >= 0) {
								// local playlist pointing at the stream served on the returned port
								try {
									FileOutputStream outStream = openFileOutput(
											"playlist.m3u8", Context.MODE_WORLD_READABLE);
									String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
											+ Integer.toString(gplayer_port)
											+ "/video.ts\n#EXT-X-ENDLIST\n";
		
									try {
										outStream.write(text.getBytes());
										outStream.flush();
										outStream.close();
									} catch (IOException e) {
		
										e.printStackTrace();
									}
		
								} catch (FileNotFoundException e) {
		
									e.printStackTrace();
								}
								String murl = getFilesDir() + "/playlist.m3u8";
		
								Message msgPlay = new Message();
								Bundle data = new Bundle();
								String cpuinfo = ValidateActivity.tv.getCpuName();
								if (cpuinfo.equals("AML8726")) {
									data.putString("url", murl);
								} else if (cpuinfo.equals("HI3716M")) {
									data.putString("url", murl);
								} else {
									data.putString("url",
											"http://127.0.0.1:8084/video.ts");
								}
								msgPlay.setData(data);
								msgPlay.what = 92;
								if (rHandler.hasMessages(92)) {
									rHandler.removeMessages(92);
								}
								rHandler.sendMessage(msgPlay);
								// Waits up to 100 × 200 ms = 20 s for the view to report playing,
								// then clears the flag in either case so the next udp request can
								// run.
								for (int ii = 0; ii < 100; ii++) {
									ValidateActivity.tv.sleep(200);
									if (myVideoView.isPlaying()) {
										gplayer_thread_started = false;
										ValidateActivity.tv.sleep(1000);
										break;
									}
								}
								gplayer_thread_started = false;
							} else {
								// A failed load sends 102, which clears murl so the poll does not
								// restart it, and releases the loader.
								Message msg = new Message();
								msg.what = 102;
								rHandler.sendMessage(msg);
		
								ValidateActivity.tv.mediaplayerunload();
								gplayer_thread_started = false;
							}
						}
					});
					udp_thread.start();
				}
			} else if ((url.startsWith("rtmp://") || url.startsWith("mms://"))) {
				// A load still in progress with no port is stopped here unless another thread is
				// already stopping it, in which case the request is dropped.
				if (gplayer_thread_started && gplayer_port < 0) {
					if (gplayer_exiting) {
						return;
					} else {
						ValidateActivity.tv.mediaplayerexit();
					}
				}
				setlayout();
				new Thread(new Runnable() {
					@Override
					public void run() {
						System.out.println("gplayer_thread_started is true 1");
						// The worker handles three states. A load in progress with no port is torn
						// down under the activity lock, so only one thread sets gplayer_exiting;
						// it then waits up to 10 s for the flag to clear. An idle loader with a
						// port is unloaded. A load in progress with a port makes the worker give
						// up.
						if (gplayer_thread_started && gplayer_port < 0) {
							synchronized (VideoNoActivity.this) {
								if (gplayer_exiting) {
									return;
								}
								gplayer_exiting = true;
							}
							ValidateActivity.tv.mediaplayerunload();
							ValidateActivity.tv.sleep(2000);
							if (gplayer_thread_started && gplayer_port < 0) {
								ValidateActivity.tv.mediaplayerexit();
								for (int ii = 0; ii < 10; ii++) {
									ValidateActivity.tv.sleep(1000);
									if (!gplayer_thread_started) {
										gplayer_exiting = false;
										break;
									}
								}
							}
						} else if (!gplayer_thread_started && gplayer_port > 0) {
							ValidateActivity.tv.mediaplayerunload();
							ValidateActivity.tv.sleep(1000);
						} else if (gplayer_thread_started) {
							return;
						}

						gplayer_exiting = false;
						// Claims the loader for this request before loading, so a udp request made
						// meanwhile is refused.
						gplayer_thread_started = true;
						gplayer_port = -1;
						gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
						System.out.println("#################### port: "
								+ gplayer_port + "####################");
						if (gplayer_port < 0) {
							Message msg = new Message();
							msg.what = 102;
							rHandler.sendMessage(msg);
							gplayer_thread_started = false;
						} else {
							try {
								FileOutputStream outStream = openFileOutput(
										"playlist.m3u8", Context.MODE_WORLD_READABLE);
								String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
										+ Integer.toString(gplayer_port)
										+ "/video.ts\n#EXT-X-ENDLIST\n";
		
								try {
									outStream.write(text.getBytes());
									outStream.flush();
									outStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							String murl = getFilesDir() + "/playlist.m3u8";
							Message msg = new Message();

							Bundle data = new Bundle();
							String cpuinfo = ValidateActivity.tv.getCpuName();
							// mms streams and AML8726 CPUs play the playlist file. On HI3716M only
							// rtmp uses the fixed 8084 URL, and other CPUs always use it.
							if (cpuinfo.equals("AML8726") || url.startsWith("mms://") || url.startsWith("udp://")) {
								data.putString("url", murl);
							} else if (cpuinfo.equals("HI3716M")) {
								if (!url.startsWith("rtmp://")) {
									data.putString("url", murl);
								} else {
									data.putString("url", "http://127.0.0.1:8084/video.ts");
								}
							} else {
								data.putString("url",
										"http://127.0.0.1:8084/video.ts");
							}

							msg.setData(data);
							msg.what = 92;
							if (rHandler.hasMessages(92)) {
								rHandler.removeMessages(92);
							}
							rHandler.sendMessage(msg);
							Message msgDelayed = new Message();
							msgDelayed.what = 103;
							// Code 103 clears gplayer_thread_started 2 s after playback is
							// requested, which ends this load's in-progress state.
							rHandler.sendMessageDelayed(msgDelayed, 2000);
						}
					}
				}).start();
			} else if (url.startsWith("gemini://")) {
				setlayout();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("url", url);
						data.putString("urlid", urlid);
						msg.setData(data);
						msg.what = 93;
						if (rHandler.hasMessages(93)) {
							rHandler.removeMessages(93);
						}
						rHandler.sendMessage(msg);
					}
				}).start();
			}
		}
	}

	/**
	 * Any finger release opens the list if it is hidden; the event is still passed on to the
	 * views.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			showListView();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			// keyCode - KEYCODE_0 is the digit. Digits
			// are ignored while the channel list is open. Each digit restarts the 2 s commit
			// timer.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				if (!myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(numberPlayRunnable);
					myTimerHandler.postDelayed(numberPlayRunnable, 2000);
					if (upDownLayout.isShown()) {
						upDownLayout.setVisibility(View.GONE);
						upDownLayout.clearFocus();
					}
					keyCodeAdd = Integer.parseInt(myStrkeyCode
							.append(keyCode - KeyEvent.KEYCODE_0).toString());

					// Input of 0 or above the channel count is rejected: with 40 channels, typing
					// 4 then 1 gives 41 and resets the entry. A lone 0 gives 0 and is rejected
					// too.
					if (keyCodeAdd > myDataList.size() || keyCodeAdd < 1) {
						Toast.makeText(VideoNoActivity.this,
								getString(R.string.player5_text), Toast.LENGTH_SHORT)
								.show();
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
						return true;
					} else {
						int index = 0;
						if (keyCodeAdd - 1 < myDataList.size()) {
							index = keyCodeAdd - 1;
						}
						String id = myDataList.get(index).get("ItemId");
						String title = myDataList.get(index).get(
								"ItemTitle");
						myNumView.setText(id + "  " + title);
						myNumLayout.setVisibility(View.VISIBLE);
						myNumLayout.requestFocus();
					}
				}
			}
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// BACK closes the first visible overlay in the order list, number entry, up/down;
				// the exit dialog appears only when none is shown.
				if (myListLayout.isShown()) {
					myListLayout.setVisibility(View.GONE);
					myListLayout.clearFocus();
					return true;
				} else if (myNumLayout.isShown()) {
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					return true;
				} else if (upDownLayout.isShown()) {
					upDownView.setText("");
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
					return true;
				} else {
					new AlertDialog.Builder(VideoNoActivity.this)
							.setTitle(getString(R.string.live_exit))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(getString(R.string.exit),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Exit stops the poll first so it cannot restart murl,
											// then releases the loader, the view and timerplayer
											// before finishing every stacked activity.
											mHandler.removeCallbacks(mRunnable);
											ValidateActivity.tv.mediaplayerunload();
											myVideoView.stopPlayback();
											myVideoView.pause();
											timerplayer.gemini_player_exit();
											
											finish();
											ActivityStack.finish();
										}
									}).setNegativeButton(getString(R.string.cancel), null).show();
				}
				// The dialog answers BACK, so its release does not close the screen behind it.
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				System.out.println("#########KEYCODE_DPAD_UP########");
				// While the list is open, UP only delays the hide timer and lets the list move its
				// own selection.
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable, 5000);
					break;
				} else if (myNumLayout.isShown()) {
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				// Steps from the channel last saved by saveIndex, not from up_down_index, and
				// wraps from row 0 to the last row. With nothing saved getIndex gives -1, so UP
				// lands on the last channel.
				up_down_index = getIndex();
				up_down_index = up_down_index - 1;
				if (up_down_index < 0)
					up_down_index = myDataList.size() - 1;
				myListView.setSelection(up_down_index);
				timeVideo(Integer.toString(up_down_index + 1));
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				System.out.println("#########KEYCODE_DPAD_DOWN########");
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable, 5000);
					break;
				} else if (myNumLayout.isShown()) {
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				// Same stepping as UP but forward, wrapping from the last row to 0; with nothing
				// saved, -1 + 1 gives the first channel.
				up_down_index = getIndex();
				up_down_index = up_down_index + 1;
				if (up_down_index >= myDataList.size())
					up_down_index = 0;
				timeVideo(Integer.toString(up_down_index + 1));
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (url != null && url.startsWith("gemini://")) {
					myTimerHandler.removeCallbacks(timelayerRunnable);
					myTimerHandler.postDelayed(timelayerRunnable, 2000);
					setTimeLayout();
					timeLayout.setVisibility(android.view.View.VISIBLE);
					timerplayer.gemini_player_rewind();
					break;
				}
				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
				int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (--volume < 0) {
					volume = 0;
				}
				am.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
						AudioManager.FLAG_PLAY_SOUND
								| AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (url != null && url.startsWith("gemini://")) {
					myTimerHandler.removeCallbacks(timelayerRunnable);
					myTimerHandler.postDelayed(timelayerRunnable, 2000);
					setTimeLayout();
					timeLayout.setVisibility(android.view.View.VISIBLE);
					timerplayer.gemini_player_forward();
					break;
				}
				AudioManager myAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				final int maxVolume = myAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int currentVolume = myAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 当前音量
				if (++currentVolume > maxVolume) {
					currentVolume = maxVolume;
				}
				myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, AudioManager.FLAG_PLAY_SOUND
								| AudioManager.FLAG_SHOW_UI);

				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// ENTER first drops a pending number entry and the up/down overlay. It then opens
				// the list and consumes the key. With the list already open it falls through to
				// the list, which fires the item click.
				if (myNumLayout.isShown()) {
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				if (!myListLayout.isShown()){
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable, 5000);
					pageView();
					myListLayout.setVisibility(View.VISIBLE);
					myListLayout.requestFocus();
					myListView.requestFocus();
					myListView.setSelection(getIndex());
					System.out.println("#################### index : " + getIndex() + "####################");
					return true;
				}
				break;
			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Rebuilds the list adapter from every entry of myDataList, binding ItemId and ItemTitle onto
	 * the row layout.
	 */
	private void pageView() {
		int myListSize = myDataList.size();
		int pageSize = myListSize / 10;
		if (myListSize % 10 != 0) {
			pageSize = pageSize + 1;
		}
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		System.out.println("#################### pageView : " + myPageCurrent + "####################");
		for (int i = 0; i < myDataList.size(); i++) {
			if (i <= myDataList.size() - 1) {
				data.add(myDataList.get(i));
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(this, // 上下文
				data, // 数据源
				R.layout.listitemno, // 布局文件
				new String[] { "ItemId", "ItemTitle" }, // 每个列表项的值
				new int[] { R.id.ItemId, R.id.ItemTitle });

		myListView.setAdapter(adapter); // 为ListView设置Adapter
	}

	/**
	 * Returns true only when this call opened the list. On small screens the list height is
	 * recomputed from screenHeight - 80.
	 */
	public boolean showListView() {
		boolean result = false;

		if (!myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			myTimerHandler.postDelayed(listHideRunnable, 5000);
			pageView();
			myListView.setFocusable(true);
			myListLayout.setVisibility(View.VISIBLE);
			myListLayout.requestFocus();
			myListView.requestFocus();
			myListView.setSelection(getIndex());
			System.out.println("#################### " + getIndex() + " ####################");

			if (ValidateActivity.screenWidth > 800
					|| ValidateActivity.screenHeight > 600) {

			} else {
				int heights = ValidateActivity.screenHeight - 80;
				FixStyle.setListViewHeightBasedOnChildren(myListView, heights);
			}
			result = true;
		}

		return result;
	}

	public void leftListView() {

		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			myTimerHandler.postDelayed(listHideRunnable, 5000);
			int myListSize = myDataList.size();
			// The page count rounds up: 23 channels give 3 pages. From page 0 LEFT wraps to the
			// last page.
			int pageSize = myListSize / 10;
			if (myListSize % 10 != 0) {
				pageSize = pageSize + 1;
			}
			if (myPageCurrent > 0) {
				myPageCurrent = myPageCurrent - 1;
				pageView();
			} else {
				myPageCurrent = pageSize - 1;
				pageView();
			}
		}
	}

	public void rightListView() {

		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			myTimerHandler.postDelayed(listHideRunnable, 5000);
			int myListSize = myDataList.size();
			int pageSize = myListSize / 10;
			if (myListSize % 10 != 0) {
				pageSize = pageSize + 1;
			}
			// Advances only while a next page exists: with 3 pages, page 1 goes to page 2 and page
			// 2 wraps to 0.
			if (myPageCurrent + 1 + 1 <= pageSize) {
				myPageCurrent = myPageCurrent + 1;
				pageView();
			} else {
				myPageCurrent = 0;
				pageView();
			}
		}
	}

	/**
	 * Stores the 1-based id under "index", synchronously through commit; a null id is ignored.
	 * getIndex and the up/down keys read it back.
	 */
	public void saveIndex(String id) {
		if (id != null) {
			SharedPreferences mySharedPreferences = getSharedPreferences(
					"myconfig123", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("index", id);
			editor.commit();
		}
	}

	public int getIndex() {
		SharedPreferences sp = getSharedPreferences("myconfig123",
				MODE_PRIVATE);
		String index = sp.getString("index", "0");
		int lindex = Integer.parseInt(index);
		// Converts to 0-based: "5" gives 4, an id beyond the list gives 0, and the default "0"
		// gives -1.
		return myDataList.size() >= lindex ? lindex - 1 : 0;
	}

	/**
	 * Returns the raw saved id, or "0" when none was saved.
	 */
	public String getIndexString() {
		SharedPreferences sp = getSharedPreferences("myconfig123",
				MODE_PRIVATE);
		String index = sp.getString("index", "0");
		return index;
	}
	
	private void setTimeLayout() {
		// The seek bar spans mMin to mMax, and progress is the current index measured from mMin.
		mSeekbar.setMax((int)(timerplayer.gemini_player_mMax() - timerplayer.gemini_player_mMin()));
		mSeekbar.setProgress((int) (timerplayer.gemini_player_mIndex() - timerplayer.gemini_player_mMin()));
		mTimetotal.setText(timerplayer.sec2HMS(timerplayer.gemini_player_mSec() / 1000));
		
		// mSec is in ms; each seek-bar step counts as 10 s behind it. With max 100, progress 70 and
		// mSec 50000000, now is 50000 - 30*10 = 49700 s.
		long now = timerplayer.gemini_player_mSec() / 1000 - (mSeekbar.getMax() - mSeekbar.getProgress()) * 10;
		// A negative time is wrapped into one day: -100 gives -100 % 86400 + 86400 = 86300 s.
		if (now < 0) {
			now = now % 86400 + 86400;
		}
		mTimenow.setText(timerplayer.sec2HMS(now));
	}

	/** OVERRIDE THE MENU BUTTON **/
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.setting)).setIcon(
				R.drawable.setting);
		menu.add(0, 1, 1, getString(R.string.net)).setIcon(
				R.drawable.setting);
		menu.add(0, 2, 2, getString(R.string.update2)).setIcon(
				R.drawable.setting);
		menu.add(0, 3, 3, getString(R.string.about)).setIcon(
				R.drawable.about);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the screen for the chosen id; every selection is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		int item_id = item.getItemId();

		switch (item_id) {
		case 0:
			setupActivity();
			break;
		case 1:
			networkActivity();
			break;
		case 2:
			updateActivity();
			break;
		case 3:
			aboutActivity();
			break;
		default:
			break;
		}
		return true;
	}

	private void setupActivity() {
		Intent intent = new Intent();
		intent.setClass(VideoNoActivity.this, SetupActivity.class);
		startActivity(intent);
	}

	private void networkActivity() {
		// Opens the system wireless settings screen, not an activity of this app.
		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(VideoNoActivity.this, UpdateActivity.class);
		startActivity(intent);
	}

	private void aboutActivity() {
		Intent intent = new Intent();
		intent.setClass(VideoNoActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Created with the activity, so it runs on the main looper; workers post here because only
	 * this thread may touch the views.
	 */
	private Handler rHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes 101, 103 and 104 leave murl for mRunnable to reopen; a failed load (102)
			// clears it. Only 90, 91 and 92 reach the common start below.
			switch (msg.what) {
			case 104:
				setlayout();
				return;
			case 102:
				murl = null;
				myVideoView.pause();
				return;
			case 103:
				gplayer_thread_started = false;
				return;
			case 101:
				Toast.makeText(
						VideoNoActivity.this,
						getString(R.string.player13_text), Toast.LENGTH_SHORT)
						.show();
				return;
			case 90:// p2p
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");

				// Splits the URL the same way as the completion listener. It calls s1 when a
				// non-empty password was resolved, otherwise s0, and then plays the name.ext path
				// on local port 9906.
				String arrs[] = url.split("/");
				String opts[] = arrs[3].split("\\.");
				if (password != null && !password.equals("")) {
					ValidateActivity.tv.s1(opts[0], arrs[2], password, ValidateActivity.tv.GetMac(), 0);
				} else {
					ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), 0);
				}
				murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
				break;
			case 93: {
				murl = msg.getData().getString("url");
				String urlid = msg.getData().getString("urlid");
				// Gemini playback is started by timerplayer, and the time bar is shown for 3 s. The
				// channel is saved as the last one, as 90 to 92 do.
				timerplayer.gemini_player_start(murl, urlid);
				myTimerHandler.removeCallbacks(timelayerRunnable);
				myTimerHandler.postDelayed(timelayerRunnable, 3000);
				setTimeLayout();
				timeLayout.setVisibility(android.view.View.VISIBLE);
				saveIndex(pHandler_PlayId);
				return;
			}
			case 92:
			case 91:
				// Codes 91 and 92 play the URL they carry as it is: the source itself for
				// http/rtsp, the playlist or 8084 URL for loaded streams.
				murl = msg.getData().getString("url");
				System.out.println("#################### gplayer called ####################");
				break;
			}
			// Common start for 90 to 92: pause, set the path, start, and save the channel as the
			// last one played.
			if (murl != null) {
				myVideoView.pause();
				myVideoView.setVideoPath(murl);
				myVideoView.start();
				saveIndex(pHandler_PlayId);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The poll reposts itself: it stops with the screen, however it closes.
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}
}
