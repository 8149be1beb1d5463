/*
 * Runs the full-screen live-TV screen. onCreate builds the channel list, wires the list, the
 * buttons, the remote keys and several delayed hide runnables, then starts the last saved channel.
 * A channel change goes from timeVideo, which debounces with a 200 ms Timer, to playVideo.
 * playVideo first stops the previous source according to its URL scheme, then sends the new URL
 * from a worker thread to rHandler, which hands it to the VideoView or the time-shift player on
 * the main thread. The shared state is url (the current channel's address), the gplayer_* flags
 * read by worker threads, and the current_id key in the "myconfig123" preferences. A 1 s status
 * poll, a one-minute clock and a 4.5 s program-guide pager keep the overlays current.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;






public class VideoActivity extends Activity
{
	 
	 
	 private final String myTag = "MYTAG";
	 private VideoView myVideoView = null;
	 /**
	  * Every channel in list order, one map per channel with keys ItemView, ItemTitle, ItemId
	  * (zero-padded) and ItemView2; positions here are the ones used by getVideoNum and by up/down
	  * zapping.
	  */
	 private ArrayList<HashMap<String, Object>> myDataList = null;
	 private int myPageCurrent = 0;
	 private int myIndexCurrent = 0;
	 private TextView pageNumView = null;
	 private TextView pageAllView = null;
	 private TextView leftDayView = null;
	 private MyListView myListView = null;
	 private MyListView pre_ListView = null;
	 private AbsoluteLayout myListLayout = null;
	 private TextView  myNumView = null;
	 private LinearLayout myNumLayout = null;
	 private TextView  upDownView = null;
	 private LinearLayout upDownLayout = null;
		private Button buttonleft = null;
		private Button buttonright = null;

	 private Handler myTimerHandler = null;
	 private Runnable listHideRunnable = null;
	 private Runnable upDownHideRunnable = null;
	 private Runnable numberPlayRunnable = null;
	 /**
	  * Digits typed on the remote so far; numberPlayRunnable reads and empties it after the 2 s
	  * pause.
	  */
	 private StringBuffer myStrkeyCode = null;
	 private int keyCodeAdd = 0;
	 private Runnable mRunnable =null;
	private Handler mHandler = null;
	
	/**
	 * The gplayer_* fields are read and written by the rtmp/udp/mms worker threads as well as the
	 * main thread, hence volatile; thread_started true with port below 0 means a load is still in
	 * progress.
	 */
	private volatile boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	private volatile boolean gplayer_exiting = false;
	private volatile int gplayer_port = -1;
	/**
	 * Address last handed to the VideoView; the 1 s poll reuses it when it restarts playback.
	 */
	private String murl = null;
	/**
	 * Address of the current channel after j2; playVideo still reads it as the previous channel's
	 * address while tearing that source down.
	 */
	private String url = null;
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Zapping position of the channel chosen with up/down, or -1 once timeVideo has tuned it or
	 * found it already playing.
	 */
	private int up_down_index = -1;
	
	private boolean showLayer = false;
	/**
	 * Category shown in the list; 0 means every channel, and left/right cycle it through
	 * 0..type_max-1.
	 */
	private int type_index = 0;
	private int type_max = 0;
	
	/**
	 * Which block of 12 guide entries previewView shows next; getPreviewCurrent points it at the
	 * block holding the current program.
	 */
	private int preview_page = 0;
	private String preview_current = null;
	private String preview_next = null;
	private String preview_id = null;
	private Timer preview_Timer = null;
	private TimerTask preview_TimerTask = null;
	private ScrollTextView  scrollText = null;
	private SeekBar  mSeekbar = null;
	private TextView mTimenow = null;
	private TextView mTimetotal = null;
	private MGtimerplayer  timerplayer = null;
	private Runnable timelayerRunnable = null;
	private LinearLayout mtimeLayout = null;
	private Handler timeHandler = null;
	private Runnable timeRunnable = null;

	private Tvmao  tvmaoer = null;

	// 90: p2p source, 91/92: url to play directly, 93: time-shift player
	private Handler rHandler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			murl = null;
			switch(msg.what)
			{
			case 90:
			{
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");
				String arrs[] = url.split("/");
				String opts[] = arrs[3].split("\\.");
				// s1 is called only when the channel has a non-empty password, s0 otherwise; both
				// get the same name, host and GetMac value.
				if(password != null && !password.equals(""))
					ValidateActivity.tv.s1(opts[0], arrs[2], password, ValidateActivity.tv.GetMac(), 0);
				else
					ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), 0);
				murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
			}
			break;
			case 91:
			case 92:
				murl = msg.getData().getString("url");
				System.out.println("#################### gplayer called ####################");
				break;
			case 93:
			{
				murl = msg.getData().getString("url");
				String urlid = msg.getData().getString("urlid");
				timerplayer.gemini_player_start(murl, urlid);
				// Restarting the 3 s hide means the time bar stays visible for 3 s after each
				// time-shift start.
				myTimerHandler.removeCallbacks(timelayerRunnable);
				myTimerHandler.postDelayed(timelayerRunnable, 3000);
				setTimeLayout();
				mtimeLayout.setVisibility(View.VISIBLE);
			}
			// Returns instead of breaking so the generic VideoView restart below is skipped;
			// timerplayer drives the VideoView for this case.
			return;
			}
			if(murl != null)
			{
				myVideoView.pause();
				myVideoView.setVideoPath(murl);
				myVideoView.start();
			}
		}
	};
	
    @Override
     public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.video);
	// Full-screen is set after the layout, on the activity's window, so the video has no status
	// bar over it.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		ActivityStack.add(this);
		
		
		// Number of categories; left/right in the list wrap at this bound.
		type_max = ValidateActivity.tv.typeSize();
		myStrkeyCode = new StringBuffer();
		
		timerplayer = new MGtimerplayer();

		myVideoView = (VideoView) findViewById(R.id.videoView);
		myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp)
			{
				// When a p2p stream ends, it is reopened through s0 and the same local address
				// that rHandler case 90 builds, without a password; other schemes simply stop.
				if(url != null && url.startsWith("p2p://"))
				{
					String arrs[] = url.split("/");
					String opts[] = arrs[3].split("\\.");
					ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), 0);
					String path = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
					System.out.println("#################### p2p reset path: " + path);
					myVideoView.setVideoPath(path);
					myVideoView.start();
				}
			}
		});
		// Not focusable, so remote keys reach dispatchKeyEvent and the list rather than the video
		// surface.
		myVideoView.setFocusable(false);
		timerplayer.gemini_player_init(this, myVideoView, ValidateActivity.tv.getCpuID(), ValidateActivity.tv.GetMac());

		mtimeLayout = (LinearLayout)findViewById(R.id.timeLayout);
		mSeekbar= (SeekBar)findViewById(R.id.timeSeekBar);
		mTimenow = (TextView)findViewById(R.id.timeNow);
		mTimetotal = (TextView)findViewById(R.id.timeTotal);
		int seekbar_width = 1120 - mTimenow.getWidth() - mTimetotal.getWidth();
		mSeekbar.getLayoutParams().width = seekbar_width;

		scrollText = (ScrollTextView)findViewById(R.id.scrolltext);
		scrollText.setText("");
		scrollText.init(getWindowManager());

		myDataList = new ArrayList<HashMap<String, Object>>();
		
		// Builds myDataList once; pageViewType rebuilds maps in the same shape for filtered
		// categories.
		int size=ValidateActivity.tv.urlSize();
		for (int i = 0; i< size ; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/icon/" + ValidateActivity.tv.imageGet(i)));
			map.put("ItemTitle" , ValidateActivity.tv.nameGet(i));
			// Ids are zero-padded to three digits, so 7 becomes "007"; every consumer turns them
			// back with Integer.parseInt ("007" gives 7).
			map.put("ItemId" , String.format("%03d", ValidateActivity.tv.idGet(i)));
			// The badge image follows the source type: "hd", "p", anything else.
			if(ValidateActivity.tv.sourceGet(i).equals("hd"))
				map.put("ItemView2", R.drawable.h);
			else if (ValidateActivity.tv.sourceGet(i).equals("p"))
				map.put("ItemView2", R.drawable.p);
			else
				map.put("ItemView2", R.drawable.s);
			myDataList.add(map);
		}


		myListView = (MyListView)findViewById(R.id.listView);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,int position, long rowId)
			{
				
				// A click tunes the row's channel through the debounced timeVideo, refreshes
				// now/next for the banner and closes the list.
				String id = (String)((HashMap<String, Object>) myListView.getItemAtPosition(position)).get("ItemId");
				getPreviewCurrentById(id);
				timeVideo(id);
				mLayoutGone();
			}
		});
		myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) 
			{
				System.out.println("onItemSelected:"+parent.getSelectedItemId());
				// Moving the selection only updates the guide pager and page counters; it does not
				// change the channel.
				String id = (String)((HashMap<String, Object>) myListView.getItemAtPosition(position)).get("ItemId");
				scrollPreview(id);
				pageNumView.setText(Integer.toString(myListView.getPage()+1));
				pageAllView.setText(Integer.toString(myListView.getTotalPage()));
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		myListView.setTextFilterEnabled(true);

		pre_ListView = (MyListView)findViewById(R.id.preview_listView);
		pre_ListView.setFocusable(false);
		pre_ListView.setTextFilterEnabled(true);

		leftDayView = (TextView)findViewById(R.id.textView1);
		SharedPreferences  settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		// A value of "-1" picks a different label from the day-count text; when nothing is saved
		// the count reads "0".
		String days = settings.getString("leftdays", "0");
		if(days.equals("-1"))
			leftDayView.setText(getString(R.string.player1_text));
		else
			leftDayView.setText(getString(R.string.player2_text) + " " + days + " " + getString(R.string.day_text));
		pageNumView = (TextView)findViewById(R.id.textView2);
		TextView pageTextView = (TextView)findViewById(R.id.textView3);
		pageTextView.setText("/");
		pageAllView = (TextView)findViewById(R.id.textView4);
		myListLayout = (AbsoluteLayout)findViewById(R.id.linearLayout1);
		Resources resources = getResources();
		Drawable drawable;
		String lan = Locale.getDefault().getLanguage();
		System.out.println("#################### lan ####################" + lan);
		// Both "cn" and "zh" choose the localized list background; every other language gets the
		// English one.
		if(lan.equals("cn") || lan.equals("zh"))
			drawable = resources.getDrawable(R.drawable.list_interface);
		else
			drawable = resources.getDrawable(R.drawable.list_interface_en);
		myListLayout.setBackgroundDrawable(drawable);

		myNumView = (TextView )findViewById(R.id.numView);
		myNumLayout = (LinearLayout)findViewById(R.id.numLayout);
		upDownView = (TextView )findViewById(R.id.updownView);
		upDownLayout = (LinearLayout)findViewById(R.id.updownLayout);
		
		buttonleft = (Button)findViewById(R.id.buttonleft);
		buttonleft.setFocusable(false);
		buttonleft.setText("<<");
		buttonleft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				leftListView();
			}
		});
		buttonright = (Button)findViewById(R.id.buttonright);
		buttonright.setFocusable(false);
		buttonright.setText(">>");
		buttonright.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				rightListView();
			}
		});

		myTimerHandler = new Handler();
		// Each hide runnable checks isShown first, so a delayed post that outlives its overlay
		// does nothing.
		listHideRunnable = new Runnable (){
			public void run() { 
				if(myListLayout.isShown()) 
				{
					mLayoutGone();
				}
			}
		};
		upDownHideRunnable = new Runnable (){
			public void run() { 
				if(upDownLayout.isShown()) 
				{
					upDownLayout.setVisibility(View.GONE);
			 		upDownLayout.clearFocus();
				}
			}
		};
		numberPlayRunnable = new Runnable (){
			public void run() { 
				if(myNumLayout.isShown()) 
				{
					// The typed digits are taken and the buffer emptied before tuning, so a new
					// digit starts a fresh number; "05" tunes channel 5.
					String id = myStrkeyCode.toString();
					myStrkeyCode.delete(0, myStrkeyCode.length());
					getPreviewCurrentById(id);
					timeVideo(id);
					myListView.setSelection(ValidateActivity.tv.getVideoNum(Integer.parseInt(id)));
					myNumLayout.setVisibility(View.GONE);
			 		myNumLayout.clearFocus();
				}
			}
		};
		timelayerRunnable = new Runnable (){
			public void run() { 
				if(mtimeLayout.isShown()) 
				{
					mtimeLayout.setVisibility(View.GONE);
			 		mtimeLayout.clearFocus();
				}
			}
		};
		final LinearLayout layout = (LinearLayout)findViewById(R.id.progressBar);
		final LinearLayout layout_channel = (LinearLayout)findViewById(R.id.linearLayout_channel);
		AbsoluteLayout.LayoutParams linearParams;
		drawable = resources.getDrawable(R.drawable.list);
		layout_channel.setBackgroundDrawable(drawable);
		
		linearParams = (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
		int width = linearParams.width;
		int height = linearParams.height;
		
		AbsoluteLayout.LayoutParams linearParams0;
		linearParams0 = (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
		// Centres the loading layout: a 1280-wide screen and a 400-wide layout give x = 640 - 200
		// = 440.
		linearParams0.x = ValidateActivity.screenWidth / 2 - width / 2;
		linearParams0.y = ValidateActivity.screenHeight / 2 - height / 2;
 		layout.setLayoutParams(linearParams0);
 		
 		AbsoluteLayout.LayoutParams linearParams1;
		linearParams1 = (AbsoluteLayout.LayoutParams)myListLayout.getLayoutParams();
		int myListLayoutwidth = linearParams1.width;
		int myListLayoutheight = linearParams1.height;
		
		Log.i("MYTAG ValidateActivity.screenWidth:",ValidateActivity.screenWidth+"#####");
		Log.i("MYTAG ValidateActivity.screenHeight:",ValidateActivity.screenHeight+"#####");
		// On screens no bigger than 800x600 the list is pinned to the top-left and clipped to the
		// screen; at height 600 the height argument is (600-40)/30 = 18.
		if(ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600)
		{
			linearParams1.x = 0;
			linearParams1.y = 0;
			linearParams1.width = (ValidateActivity.screenWidth > myListLayoutwidth) ?  myListLayoutwidth : ValidateActivity.screenWidth;
			linearParams1.height = (ValidateActivity.screenHeight > myListLayoutheight)  ? myListLayoutheight :ValidateActivity.screenHeight;
	 		myListLayout.setLayoutParams(linearParams1);
	
			FixStyle.setListViewHeightBasedOnChildren(myListView, (ValidateActivity.screenHeight-40)/30);
		}
		mHandler = new Handler();
		mRunnable = new Runnable(){
			public void run(){      
				// Runs every second: while playing it hides the loading and channel banners,
				// otherwise it shows them with the current channel's icon, title and the now/next
				// text from getPreviewCurrent.
				if(myVideoView.isPlaying()){
						layout.setVisibility(View.GONE);
						layout_channel.setVisibility(View.GONE);
				}
				else
				{
					TextView tip = (TextView)findViewById(R.id.text7);
					if(url!= null && url.startsWith("gemini://"))
						tip.setText(getString(R.string.loading_text));
					else
						tip.setText(getString(R.string.loading_text));
					layout.setVisibility(View.VISIBLE);	
					ImageView channel_image = (ImageView)findViewById(R.id.channel_image);
					TextView channel_name = (TextView)findViewById(R.id.channel_name);
					TextView channel_text0 = (TextView)findViewById(R.id.channel_text0);
					TextView channel_text1 = (TextView)findViewById(R.id.channel_text1);
					TextView channel_text2 = (TextView)findViewById(R.id.channel_text2);
					TextView channel_text3 = (TextView)findViewById(R.id.channel_text3);
					TextView channel_text4 = (TextView)findViewById(R.id.channel_text4);
					TextView channel_text5 = (TextView)findViewById(R.id.channel_text5);
					channel_image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/icon/" + ValidateActivity.tv.currentImage));
					channel_name.setText(ValidateActivity.tv.currentTitle);
					channel_text0.setText("");
					channel_text1.setText(getString(R.string.player3_text) + preview_current);
					channel_text2.setText(getString(R.string.player4_text) + preview_next);
					channel_text3.setText("");
					channel_text4.setText("");
					channel_text5.setText("");
					layout_channel.setVisibility(View.VISIBLE);
				}
				// When mediaplayerreopen returns 1 the poll waits 1000 ms on the main thread and
				// restarts the VideoView on murl.
				if(ValidateActivity.tv.mediaplayerreopen() == 1)
				{
					ValidateActivity.tv.sleep(1000);
					myVideoView.pause();
					myVideoView.setVideoPath(murl);
					myVideoView.start();
				}
				// Reposts itself, so it runs until removeCallbacks in onDestroy or in the exit
				// dialog.
				mHandler.postDelayed(this, 1000);
			}
		}; 
		mHandler.postDelayed(mRunnable, 1000);
		timeHandler= new Handler();
		timeRunnable = new Runnable(){
			public void run(){
				Calendar c  = Calendar.getInstance();
				int year=c.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, hence +1; hour and minute are zero-padded, so 9:05
				// shows as "09:05".
				int month=c.get(Calendar.MONTH)+1;
				int day=c.get(Calendar.DAY_OF_MONTH);
				int hour=c.get(Calendar.HOUR_OF_DAY);
				int minute=c.get(Calendar.MINUTE);
				int second=c.get(Calendar.SECOND);
				int dayOfWeek=c.get(Calendar.DAY_OF_WEEK);
				TextView  timetext1= (TextView)findViewById(R.id.time_hour);
				TextView  timetext2= (TextView)findViewById(R.id.time_year);
				TextView  timetext3= (TextView)findViewById(R.id.time_week);
				timetext1.setText(String.format("%02d",hour)+":"+String.format("%02d",minute));
				timetext2.setText(year+"/"+month+"/"+day);
				timetext3.setText(week(dayOfWeek));
				// The clock repaints once a minute, first 1 s after creation.
				timeHandler.postDelayed(this, 60000);
			}
		};
		timeHandler.postDelayed(timeRunnable, 1000);
		settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		// Startup resumes the channel saved by playVideo, or channel 1 when none is saved; it
		// calls playVideo directly, without the 200 ms debounce.
		String id = settings.getString("current_id", "1");
		playVideo(id);
		getPreviewCurrent(ValidateActivity.tv.getVideoIntroduction(Integer.parseInt(id)));
		if(ValidateActivity.tv.scrollText != null)
			ScrollText(ValidateActivity.tv.scrollText,0,10,960,50,3,25,"FFFFFF");
		tvmaoer = new Tvmao();
		
	}
	/**
	 * Maps Calendar.DAY_OF_WEEK (1 = Sunday … 7 = Saturday) to a localized name; any other value
	 * gives null.
	 */
	private String week(int id)
	{
		String week;
		switch(id)
		{
		case 1: week=getString(R.string.sunday); break;
		case 2: week=getString(R.string.monday);break;
		case 3: week=getString(R.string.tuesday);break;
		case 4: week=getString(R.string.wednesday);break;
		case 5: week=getString(R.string.thursday);break;
		case 6: week=getString(R.string.friday);break;
		case 7: week=getString(R.string.saturday);break;
		default: week=null;break;
		}
		return week;
	}
	/**
	 * Hiding the list also stops the guide pager started by scrollPreview, so guide pages stop
	 * cycling while the list is closed.
	 */
	public void mLayoutGone()
	{
		myListLayout.setVisibility(View.GONE);
		myListLayout.clearFocus();
		if(preview_Timer != null)
		{
			preview_Timer.cancel();
			preview_Timer = null;
		}
	}
	public void timeVideo(String id)
	{
		// The new address is compared after j2, in the same form playVideo stores in url; picking
		// the playing channel again only resets up_down_index.
		int mid = Integer.parseInt(id);
		String new_url = null;
		if(ValidateActivity.tv.getVideoUrl(mid) != null)
			new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
		if(url != null && url.equals(new_url))
		{
			up_down_index = -1;
			return;
		}
		{
			// The current video is stopped at once, so the picture freezes during the 200 ms wait.
			if(myVideoView != null && myVideoView.isPlaying())
			{
				myVideoView.stopPlayback();
				myVideoView.pause();
			}
			// Cancelling the pending timer debounces rapid zapping: only the last choice within
			// 200 ms is played. The task cancels its own timer (not a newer one in pTimer) after
			// the first run, so the 100000 ms period never repeats. playVideo therefore runs on
			// this timer's thread.
			if(pTimer != null)
			{
				pTimer.cancel();
				pTimer = null;
			}
			final Timer timer = new Timer(true);
			pTimer = timer;
			pTimerTask = new TimerTask()
			{				
				public void run()
				{
					// Runs on the Timer's thread; playVideo only posts work to rHandler and worker
					// threads from here.
					playVideo(id);
					timer.cancel();
					up_down_index = -1;
				}
			};
			pTimer.schedule(pTimerTask, 200, 100000);
		}
	}
	public void playVideo(final String id)
	{
		// The channel is saved before anything else, so getCurrentID and the next start see it
		// even if tuning fails.
		SharedPreferences  settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_id", id);
		editor.commit();
		// While a load is still in progress the previous load is asked to exit, unless an exit is
		// already running, in which case this tune is dropped.
		if(gplayer_thread_started == true && gplayer_port < 0)
		{
			if(gplayer_exiting) return;
			ValidateActivity.tv.mediaplayerexit();
		}
		// The teardown is chosen by the previous channel's scheme because url is not yet
		// overwritten; a previous p2p source gets no teardown here.
		if(url != null && !url.startsWith("p2p://"))
		{
			if(url.startsWith("http://") || url.startsWith("rtsp://"))
			{
				if(myVideoView != null && myVideoView.isPlaying())
				{
					myVideoView.stopPlayback();
					myVideoView.pause();
				}
			}
			else if(url.startsWith("rtmp://") || url.startsWith("udp://") || url.startsWith("mms://"))
			{
				// Thread not running but a port assigned means the last rtmp/udp/mms load
				// succeeded, so mediaplayerunload is called before the VideoView is stopped.
				if(gplayer_thread_started == false && gplayer_port > 0)
				{
					ValidateActivity.tv.mediaplayerunload();
				}
				if(myVideoView != null)
				{
					myVideoView.stopPlayback();
					myVideoView.pause();
				}
			}
			else if(url.startsWith("gemini://"))
			{
				myVideoView.pause();
				timerplayer.gemini_player_exit();
			}
		}
		int mid = Integer.parseInt(id);
		if(ValidateActivity.tv.getVideoUrl(mid) != null)
			url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
		String password_tmp = null;
		if(ValidateActivity.tv.getVideoPassword(mid) != null)
			password_tmp = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoPassword(mid));
		final String password = password_tmp;
		// A separate local is captured because the gemini thread needs the id as an effectively
		// final value.
		String urlid = id;

		if(url != null)
		{
		if (url.startsWith("p2p://"))
		{
			new Thread(
				new Runnable() {
					public void run() {

				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("url", url);
				b.putString("password", password);
				msg.setData(b);
				msg.what = 90;
				// Each worker only posts a message; dropping a pending message of the same kind
				// means a quicker newer tune replaces an unhandled older one.
				if(rHandler.hasMessages(90)) rHandler.removeMessages(90);
				rHandler.sendMessage(msg);
					}
				}).start();
		} else if (url.startsWith("http://") || url.startsWith("rtsp://"))
		{
				if(gplayer_thread_started == true && gplayer_port < 0)
				{
					ValidateActivity.tv.mediaplayerexit();
				}
				new Thread(
					new Runnable() {
					public void run() {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("url", url);
						msg.setData(b);
						msg.what = 91;
						if(rHandler.hasMessages(91)) rHandler.removeMessages(91);
						rHandler.sendMessage(msg);
					}
				}).start();
		}else if (url.startsWith("rtmp://") || url.startsWith("udp://") || url.startsWith("mms://"))
		{
			new Thread(
				new Runnable() {
					public void run() {
						// Three cases: a load in progress is stopped first; an idle player with a
						// port is unloaded; a thread that has a port but has not finished returns
						// without loading.
						if(gplayer_thread_started == true && gplayer_port < 0)
						{
							// The check-and-set runs under the activity lock, so only one thread
							// tears down a running load; a second one returns and its tune is
							// dropped.
							synchronized(VideoActivity.this) {
								if(gplayer_exiting) return;
								gplayer_exiting = true;
							}
							ValidateActivity.tv.mediaplayerunload();
							ValidateActivity.tv.sleep(2000);
							if(gplayer_thread_started == true && gplayer_port < 0)
							{
								ValidateActivity.tv.mediaplayerexit();
								// Waits up to 10 × 1 s for the old load to clear
								// gplayer_thread_started before starting a new one.
								for(int ii = 0; ii < 10; ii++)
								{
									ValidateActivity.tv.sleep(1000);
									if(gplayer_thread_started == false)
									{
										gplayer_exiting = false;
										break;
									}
								}
							}
						}
						else if(gplayer_thread_started == false && gplayer_port > 0)
						{
							ValidateActivity.tv.mediaplayerunload();
							ValidateActivity.tv.sleep(1000);
						}
						else if(gplayer_thread_started == true)return;
						gplayer_exiting = false;
						// Marks a load in progress with no port yet, which is the state
						// playVideo's own checks react to.
						gplayer_thread_started = true;
						{
							gplayer_port = -1;
							// A negative port means the load failed; the flag is cleared and
							// nothing is sent to rHandler.
							gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
							System.out.println("#################### port: " + gplayer_port);
							if(gplayer_port < 0)
								gplayer_thread_started = false;
							else
							{
								try {
									FileOutputStream outStream = openFileOutput("playlist.m3u8",
											Context.MODE_WORLD_READABLE);
									String tmp = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:" + Integer.toString(gplayer_port) + "/video.ts\n#EXT-X-ENDLIST\n";
									try {
										outStream.write(tmp.getBytes());
										outStream.flush(); 
										outStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									} 
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								// This local shadows the murl field; the field is set only when
								// rHandler handles message 92.
								String murl = getFilesDir() + "/playlist.m3u8";
								Message msg = new Message();
								Bundle b = new Bundle();
								// A CPU name of "AML8726", or a udp source, plays the written
								// playlist; others read the fixed local stream address.
								if(ValidateActivity.tv.getCpuName().equals("AML8726") || url.startsWith("udp://"))
									b.putString("url", murl);
								else
									b.putString("url", "http://127.0.0.1:8084/video.ts");
								msg.what = 92;
								msg.setData(b);
								if(rHandler.hasMessages(92)) rHandler.removeMessages(92);
								rHandler.sendMessage(msg);
								// Cleared only after the message is sent, so another tune during
								// the load sees a load in progress and stops it first.
								gplayer_thread_started = false;
							}
						}
					}
				}).start();
		} 
else if (url.startsWith("gemini://"))
{
new Thread(			
	new Runnable() {
		public void run() {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("url", url);
				b.putString("urlid", urlid);
				msg.setData(b);
				// The time-shift case carries the id as well, because gemini_player_start takes
				// both the address and the id.
				msg.what = 93;
				if(rHandler.hasMessages(93)) rHandler.removeMessages(93);
				rHandler.sendMessage(msg);
	}
   }).start();
}

}
	}
	@Override
 	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch release opens the channel list, and the event is still passed on to the views.
		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_UP:
			showListView();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Only key presses are handled; releases go straight to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			int keyCode = event.getKeyCode();			
			
			// keyCode - KEYCODE_0 is the digit. This only applies while
			// the list is hidden. Each digit restarts the 2 s timer, after which numberPlayRunnable
			// tunes. Pressing 1 then 2 gives 12; 0 then 5 gives 5.
			if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && !myListLayout.isShown()){
				myTimerHandler.removeCallbacks(numberPlayRunnable);
				myTimerHandler.postDelayed(numberPlayRunnable, 2000);
				if(upDownLayout.isShown()) 
				{
					upDownLayout.setVisibility(View.GONE);
			 		upDownLayout.clearFocus();
				}
				// Digits are appended as text and parsed, so the number grows one decimal place
				// per key.
				keyCodeAdd =  Integer.parseInt(	myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());
				// An id that does not exist cancels the whole entry, including the pending tune,
				// and the key is consumed.
				if(!ValidateActivity.tv.existVideoId(keyCodeAdd) || keyCodeAdd < 0){
					Toast.makeText(this, getString(R.string.player5_text), Toast.LENGTH_SHORT).show();
					myNumView.setText("");
					myStrkeyCode.delete(0, myStrkeyCode.length());
					myTimerHandler.removeCallbacks(numberPlayRunnable);
					myNumLayout.setVisibility(View.GONE);
			 		myNumLayout.clearFocus();
					return true;
				}
				myNumView.setText(getString(R.string.player6_text)+(keyCodeAdd));
				myNumLayout.setVisibility(View.VISIBLE);
				myNumLayout.requestFocus();
				// Digit keys do not match any case below, so after this block they also reach the
				// default dispatch.
				type_index = 0;
			}
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// BACK closes the topmost overlay in the order list, number entry, zap banner;
				// only with none shown does it ask to exit.
				if(myListLayout.isShown()) {
					mLayoutGone();
					return true;					
				}
				else if(myNumLayout.isShown()) {
					myNumView.setText("");
					myStrkeyCode=new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
			 		myNumLayout.clearFocus();
					return true;
				}
				else if(upDownLayout.isShown()) {
					upDownView.setText("");
					upDownLayout.setVisibility(View.GONE);
			 		upDownLayout.clearFocus();
					return true;
				}
				else
					new AlertDialog.Builder(this).setTitle(getString(R.string.live_exit))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(getString(R.string.tip_true), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Before finishing, the 1 s poll is stopped so it cannot restart
								// playback, and both player paths are released.
								mHandler.removeCallbacks(mRunnable);
								timerplayer.gemini_player_uninit();
								ValidateActivity.tv.mediaplayerunload();
								VideoActivity.this.finish();
								ActivityStack.finish();
							}
						})
						.setNegativeButton(getString(R.string.cancel),null).show();
				// The dialog answers BACK, so the key goes no further and its release does not
				// close the screen behind the dialog.
				return true;


			case KeyEvent.KEYCODE_DPAD_UP:
				// With the list open, up only renews its 30 s auto-hide; the list view moves the
				// selection through the default dispatch.
				if(myListLayout.isShown()) 
				{
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable,30000);
					myListView.requestFocus();
				}
				else
				{
					// The zap banner hides 2 s after the last up/down press.
					myTimerHandler.removeCallbacks(upDownHideRunnable);
					myTimerHandler.postDelayed(upDownHideRunnable,2000);
					if(myNumLayout.isShown())
					{
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode=new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
			 			myNumLayout.clearFocus();
					}
					type_index = 0;
						// Zaps relative to the position of the current channel currentId in the full
						// list, wrapping around: position 0 goes to size-1. The banner hides after
						// 2 s.
						up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.currentId);
						// At position 0 in a list of 50 channels the index wraps to 49.
						up_down_index --;
						if(up_down_index < 0)
							up_down_index = myDataList.size()-1;
						Log.i("MYTAG index:", up_down_index+"");
						myListView.setSelection(up_down_index);
						String id = myDataList.get(up_down_index).get("ItemId").toString();
						String title = myDataList.get(up_down_index).get("ItemTitle").toString();
						upDownView.setText(id+"  "+title);
						upDownLayout.setVisibility(View.VISIBLE);
						upDownLayout.requestFocus();
					// Tunes through the debounced timeVideo, so holding the key plays only the
					// channel where it stops.
					getPreviewCurrentById(id);
					timeVideo(id);

				}
				
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(myListLayout.isShown()) 
				{
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable,30000);
					myListView.requestFocus();
				}
				else
				{
					myTimerHandler.removeCallbacks(upDownHideRunnable);
					myTimerHandler.postDelayed(upDownHideRunnable,2000);
					if(myNumLayout.isShown())
					{
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode=new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
			 			myNumLayout.clearFocus();
					}
					type_index = 0;
						up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.currentId);
						// At position 49 in a list of 50 channels the index wraps to 0.
						up_down_index ++;
						if(up_down_index >= myDataList.size())
							up_down_index = 0;
						Log.i("MYTAG index:", up_down_index+"");
						Log.i("MYTAG page:", myPageCurrent+"");
						myListView.setSelection(up_down_index);
						String id = myDataList.get(up_down_index).get("ItemId").toString();
						String title = myDataList.get(up_down_index).get("ItemTitle").toString();
						upDownView.setText(id+"  "+title);
						upDownLayout.setVisibility(View.VISIBLE);
						upDownLayout.requestFocus();
					getPreviewCurrentById(id);
					timeVideo(id);

				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable,30000);
					// Cycles the category backwards: with type_max 5, from 0 it goes to 4; the
					// rebuilt list starts at row 0.
					if(type_index > 0)
						type_index--;
					else
						type_index = type_max-1;
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);
				}
				else if(url != null && url.startsWith("gemini://"))
				{
					myTimerHandler.removeCallbacks(timelayerRunnable);
					myTimerHandler.postDelayed(timelayerRunnable,3000);
					// In time-shift mode the first press only shows the time bar; further presses
					// while it is shown rewind.
					if(mtimeLayout.isShown())
						timerplayer.gemini_player_rewind();
					else
						mtimeLayout.setVisibility(View.VISIBLE);
					setTimeLayout();
					return true;
				}
				else 
				{
					AudioManager  mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);  
 		 			int mAudioCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Outside the list and time-shift mode, left lowers the music volume by one
					// step, never below 0, and shows the system volume UI.
					mAudioCurrent = mAudioCurrent - 1;
					if(mAudioCurrent < 0)
						mAudioCurrent = 0;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioCurrent,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				
				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable,30000);
					// Cycles the category forwards, returning to 0 after type_max-1.
					if(type_index < type_max-1)
						type_index++;
					else
						type_index = 0;
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);
				}
				else if(url != null && url.startsWith("gemini://"))
				{
					myTimerHandler.removeCallbacks(timelayerRunnable);
					myTimerHandler.postDelayed(timelayerRunnable,3000);
					// The first press only shows the time bar; further presses while it is shown
					// move forward.
					if(mtimeLayout.isShown())
						timerplayer.gemini_player_forward();
					else
						mtimeLayout.setVisibility(View.VISIBLE);
					setTimeLayout();
					return true;
				}
				else 
				{
					AudioManager  mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);  
 		 			int mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
 		 			int mAudioCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioCurrent = mAudioCurrent + 1;
					// Volume goes up one step, capped at the stream's maximum.
					if(mAudioCurrent > mAudioMax)
						mAudioCurrent = mAudioMax;
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioCurrent,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// OK first clears the number entry and the zap banner, whichever are shown.
				if(myNumLayout.isShown())
				{
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode=new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
			 		myNumLayout.clearFocus();
				}
				if(upDownLayout.isShown())
				{
			 		upDownLayout.setVisibility(View.GONE);
			 		myNumLayout.clearFocus();
				}
				// With the list hidden, OK opens it on the current category and consumes the key;
				// with the list open it falls through so the list handles the click.
				if(!myListLayout.isShown()){
					myTimerHandler.removeCallbacks(listHideRunnable);
					myTimerHandler.postDelayed(listHideRunnable,30000);
					pageViewType(type_index);
					myListLayout.setVisibility(View.VISIBLE);
			 		myListLayout.requestFocus();
			 		
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Category 0: the list gets every channel, is titled with category 0's name, and selects the
	 * playing channel by its position from getVideoNum.
	 */
	private void pageView(){
		TextView t;
		t =(TextView) findViewById(R.id.textView_list_title);
		t.setText(ValidateActivity.tv.typeNameGet(0));
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		System.out.println("#################### pageView : " + myPageCurrent + "####################");
		for(int i = 0; i < myDataList.size(); i++)
		{
			if(i <= myDataList.size()-1){
				list.add(myDataList.get(i));
			}
		}
		// The list gets the rows and the value 12, then the page counters are read back from it.
		myListView.setList(list, 12);
		pageNumView.setText(Integer.toString(myListView.getPage()+1));
		pageAllView.setText(Integer.toString(myListView.getTotalPage()));
		myListView.setSelection(ValidateActivity.tv.getVideoNum(Integer.parseInt(getCurrentID())));
	}
	/**
	 * For other categories, a channel is listed when its type string contains the category's id
	 * string, checked with indexOf.
	 */
	private void pageViewType(int type){
		if(type == 0)
			pageView();
		else{
			TextView t;
			t =(TextView) findViewById(R.id.textView_list_title);
			t.setText(ValidateActivity.tv.typeNameGet(type));
			int setSelection = -1;
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			int size=ValidateActivity.tv.urlSize();
			for (int i = 0; i< size ; i++)
			{
				if(ValidateActivity.tv.typeGet(i).indexOf(ValidateActivity.tv.typeIdGet(type)) >= 0)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/icon/" + ValidateActivity.tv.imageGet(i)));
					map.put("ItemTitle" , ValidateActivity.tv.nameGet(i));
					map.put("ItemId" , String.format("%03d", ValidateActivity.tv.idGet(i)));
					if(ValidateActivity.tv.sourceGet(i).equals("hd"))
						map.put("ItemView2", R.drawable.h);
					else if (ValidateActivity.tv.sourceGet(i).equals("p"))
						map.put("ItemView2", R.drawable.p);
					else
						map.put("ItemView2", R.drawable.s);
					list.add(map);
					// Records where the playing channel lands in the filtered list; if it is not
					// in this category, no row is selected.
					if(Integer.parseInt(getCurrentID()) == ValidateActivity.tv.idGet(i))
						setSelection = list.size()-1;
				}
			}
			myListView.setList(list, 12);
			pageNumView.setText(Integer.toString(myListView.getPage()+1));
			pageAllView.setText(Integer.toString(myListView.getTotalPage()));
			if(setSelection >= 0)
				myListView.setSelection(setSelection);
		}
	}
	/**
	 * Restarts the guide for a selected row: the old pager stops, now/next is recomputed and a 4.5
	 * s pager starts.
	 */
	private void scrollPreview(final String id){
		if(preview_Timer != null)
		{
			preview_Timer.cancel();
			preview_Timer = null;
		}	
		int mid = Integer.parseInt(id);
		int week=Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String preview_tmp = ValidateActivity.tv.getVideoIntroduction(mid);
		String previewID = ValidateActivity.tv.getIntroductionID(mid);
		// For a Tvmao id whose cached guide fails tvmaoGetRight, today's guide is fetched; a
		// result that passes is cached with setVideoIntroduction and sent with setPreviewToServer.
		if(tvmaoer.isTvmaoID(previewID) && !tvmaoer.tvmaoGetRight(preview_tmp))
		{
			preview_tmp = tvmaoer.getPreview(previewID, tvmaoer.week(week));
			if(tvmaoer.tvmaoGetRight(preview_tmp))
			{
				ValidateActivity.tv.setVideoIntroduction(mid, preview_tmp);
				tvmaoer.setPreviewToServer(id, preview_tmp);
			}
		}
		final String preview = preview_tmp;
		if(preview == null || preview.equals(""))
		{
			previewClear();
			return;
		}
	getPreviewCurrent(preview);
	// The pager runs on a Timer thread, so it only posts the text to preview_Handler, which builds
	// the list on the main thread; the first page is posted at once.
	preview_Timer = new Timer(true);
	preview_TimerTask = new TimerTask()
	{
		public void run()
		{
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("preview", preview);
			msg.setData(b);
			msg.what = 0;
			preview_Handler.sendMessage(msg);
		}
	};
	preview_Timer.schedule(preview_TimerTask, 0, 4500);
	}
	/**
	 * The guide text is "HH:MM#title" entries joined by "|". index counts entries that started at
	 * or before now; with "08:00#News|12:00#Film|20:00#Late" at 13:30, index is 2, current is
	 * "Film" and next is "Late".
	 */
	private void getPreviewCurrent(final String preview){
		Calendar c  = Calendar.getInstance();
		int nhour=c.get(Calendar.HOUR_OF_DAY);
		int nminute=c.get(Calendar.MINUTE);
		// A missing guide, the text "null" or a one-character text gives the no-program text for
		// both now and next.
		if(preview == null || preview.equals("null") || preview.length() <= 1)
		{
			preview_current = getString(R.string.live_no_text);
			preview_next = getString(R.string.live_no_text);
			preview_page = 0;
			return;
		}
		String []previews = preview.split("\\|");
		int index = 0;
		for(int ii = 0; ii < previews.length; ii++)
		{
			// Blank or one-character entries are skipped and do not count towards index.
			if(previews[ii] == null || previews[ii].equals("") || previews[ii].length() <= 1) continue;
			String []items = previews[ii].split("#");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("PreviewTime" , items[0]);
			if(items[0] != null)
			{
				String []times = items[0].split(":");
				// An entry without "#" stops the whole scan and shows the no-program text.
				if(items.length < 2)
				{
					preview_current = getString(R.string.live_no_text);
					preview_next = getString(R.string.live_no_text);
					preview_page = 0;
					return;
				}
				int hour = Integer.parseInt(times[0]);
				int minute = Integer.parseInt(times[1]);
				if(hour < nhour)
					index++;
				else if(hour == nhour)
				{
					if(minute <= nminute)
						index++;
				}
				// preview_page becomes ceil(index/12) - 1: index 2 gives 0 and 13 gives 1; index 0
				// gives -1, which makes previewView clear the list on its first tick and reset the
				// page to 0.
				preview_page = index / 12;
				if(index % 12 > 0)
					preview_page++;
				preview_page--;
			}
		}
		// Once every entry has started, the last one is current and next wraps to the first.
		if(index > previews.length)
			index = previews.length;
		if(index >= 1)
		{
			String []items = previews[index - 1].split("#");
			if(items.length >= 2)
			{
				preview_current = items[1];
				System.out.println("preview_current 0:" + items[0]);
			}
		}
		else
			preview_current = getString(R.string.live_no_text);
		// Next wraps to the first entry once the last has started; at 21:00 in the example,
		// current is "Late" and next is "News".
		if(previews.length <= index)
			index = 0;
		String []items = previews[index].split("#");
		if(items.length >= 2)
		{
			preview_next = items[1];
			System.out.println("preview_next 0:" + items[0]);
		}
	}
	private void getPreviewCurrentById(final String id){
		int mid = Integer.parseInt(id);
		String preview_tmp = ValidateActivity.tv.getVideoIntroduction(mid);
		getPreviewCurrent(preview_tmp);
	}
	/**
	 * Places the marquee with absolute layout params and applies size, speed and colour before
	 * init and startScroll; init is called after setText.
	 */
	private void ScrollText(String str,int x,int y,int w,int h,float speed,int fontsize,String color)
	{
		System.out.println("ScrollText:" + x + "," + y + "," + w + "," + h);
		scrollText.setVisibility(View.VISIBLE);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) scrollText.getLayoutParams();
		lp.x = x;
		lp.y = y;
		lp.width = w;
		lp.height = h;
		scrollText.setLayoutParams(lp); 
		scrollText.setTextSize(fontsize);
		scrollText.speedScroll(speed);
		scrollText.setColor(color);
		scrollText.setText(str);
		scrollText.init(getWindowManager());
		scrollText.startScroll();
	}
	private Handler preview_Handler = new Handler() {
        @Override
         public void handleMessage(Message msg){
	    // Only what 0 is handled; it carries the guide text that the pager task posts.
	    switch(msg.what)
	    {
            case 0:
            {
                String preview = msg.getData().getString("preview");
		previewView(preview);
            }
            break;
      	    }
       }
  	};
	private void previewView(String preview){
		if(preview == null || preview.equals("")) {
			previewClear();
			return;
		}
		Calendar c  = Calendar.getInstance();
		int nhour=c.get(Calendar.HOUR_OF_DAY);
		int nminute=c.get(Calendar.MINUTE);
		String []previews = preview.split("\\|");
		if(previews.length > 0)
		{
			// Page count is ceil(entries/12): 30 entries give 3 pages.
			int preview_page_total = previews.length / 12;
			if(previews.length % 12 > 0)
				preview_page_total++;
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			int index = -1;
			// Lists every entry from the start of the current page to the end of the guide; a
			// negative page start clears the list and resets the page.
			for(int ii = preview_page * 12; ii < previews.length; ii++)
			{
				if(ii < 0 || ii >= previews.length)
				{
					previewClear();
					preview_page = 0;
					return;
				}
				String []items = previews[ii].split("#");
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(items.length >= 2)
				{
					map.put("PreviewTime" , items[0]);
					String []times = items[0].split(":");
					if(times.length >= 2)
					{
						int hour = Integer.parseInt(times[0]);
						int minute = Integer.parseInt(times[1]);
						// index ends as the position, within the shown rows, of the last entry
						// that has started, or -1 if none has; setCurrentIndex receives it.
						if(hour < nhour)
							index++;
						else if(hour == nhour)
						{
							if(minute <= nminute)
								index++;
						}
					}
					map.put("PreviewText", items[1]);
					list.add(map);
				}
			}
			// Advances the page for the next tick, wrapping: with 3 pages, page 2 goes back to 0.
			preview_page++;
			if(preview_page >= preview_page_total)
				preview_page = 0;
			MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.pre_listitem, 
						new String[] {"PreviewTime","PreviewText"}, new int[] {R.id.PreviewTime,R.id.PreviewText});
			System.out.println("time:"+nhour+":"+nminute);
			System.out.println(index);
			adapter.setCurrentIndex(index);
			pre_ListView.setAdapter(adapter);
		}
	}
	/**
	 * An empty adapter is set so old guide rows disappear when a channel has no guide.
	 */
	private void previewClear(){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.clear();
		MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.pre_listitem, 
						new String[] {"PreviewTime","PreviewText"}, new int[] {R.id.PreviewTime,R.id.PreviewText});
		pre_ListView.setAdapter(adapter);
	}
	private void setTimeLayout(){
		// The seek bar spans mMax - mMin and its position is mIndexOffset - mMin: mMin 1000, mMax
		// 4600 and offset 1900 give max 3600 and progress 900.
		mSeekbar.setMax((int)(timerplayer.gemini_player_mMax() - timerplayer.gemini_player_mMin()));
		mSeekbar.setProgress((int)(timerplayer.gemini_player_mIndexOffset() - timerplayer.gemini_player_mMin()));
		mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mSec()));
		mTimenow.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));
		// The total label shows whichever of mSec and mIndexTime is later.
		if(timerplayer.gemini_player_mIndexTime() > timerplayer.gemini_player_mSec())
			mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));
	}
	/**
	 * Opens the list only when it is hidden and returns whether it did; the list then hides itself
	 * after 30 s.
	 */
	public boolean showListView(){
		boolean ret = false;
		if(!myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			myTimerHandler.postDelayed(listHideRunnable,30000);
					myListView.setFocusable(true);
					myListLayout.setVisibility(View.VISIBLE);
					myListLayout.requestFocus();
					myListView.requestFocus();
			if(ValidateActivity.screenWidth<=800 && ValidateActivity.screenHeight <=600)
				FixStyle.setListViewHeightBasedOnChildren(myListView, (ValidateActivity.screenHeight-80));

			ret =  true;
		}else
			ret =  false;
		return ret;
	}
	public void leftListView(){
		if(myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			// The button keeps the list open for 5 s from this press, shorter than the 30 s used
			// by keys.
			myTimerHandler.postDelayed(listHideRunnable,5000);
				// Page count is ceil(size/10): 25 channels give 3 pages, and going left from page
				// 0 wraps to page 2.
				int myPageLeft = myDataList.size()/10;
				if(myDataList.size()%10 != 0) 
					myPageLeft = myPageLeft + 1;
				if(myPageCurrent > 0)
					myPageCurrent--;
				else
					myPageCurrent = myPageLeft-1;
				pageView();
		}
	}
	public void rightListView(){
		if(myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(listHideRunnable);
			myTimerHandler.postDelayed(listHideRunnable,5000);
			int myPageLeft = myDataList.size()/10;
			if(myDataList.size()%10 != 0) 
				myPageLeft = myPageLeft + 1;
			// Goes right while another page exists: with 3 pages, page 1 goes to 2 and page 2
			// wraps to 0.
			if(myPageCurrent+2 <=myPageLeft)
				myPageCurrent++;
			else
				myPageCurrent = 0;
			pageView();
		}
	}
	/**
	 * Writes the same current_id key that playVideo sets and getCurrentID reads.
	 */
	private void saveCurrentID(String id){
		SharedPreferences  settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_id", id);
		editor.commit();
	}
	/**
	 * Falls back to "0" when nothing is saved, unlike onCreate's fallback of "1".
	 */
	private String getCurrentID(){
		SharedPreferences  settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
		return settings.getString("current_id", "0");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0-3 here are the cases onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, 0, getString(R.string.setting)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 1, 1, getString(R.string.net)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 2, 2, getString(R.string.update2)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 3, 3, getString(R.string.about)).setIcon(R.drawable.about);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		}
 		// Every selection reports the item as handled, including ids it has no case for.
 		return true;
	}
	private void setupActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SetupActivity.class);
		startActivity(intent);
	}
	private void networkActivity() {
		// Opens the system wireless settings rather than a screen of this app.
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));    
	}
	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateActivity.class);
		startActivity(intent);
	}
	private void aboutActivity() {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The poll and the clock repost themselves: they stop with the screen.
		mHandler.removeCallbacks(mRunnable);
		timeHandler.removeCallbacks(timeRunnable);
		super.onDestroy();
	}
}
