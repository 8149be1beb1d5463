/*
 * Full-screen live TV player: it builds a channel list from ValidateActivity.tv, plays the chosen
 * channel according to its URL scheme, shows a seven-day programme guide in tabs, and maps
 * remote-control keys to list, guide, time-shift and volume actions. onCreate wires the views and
 * handlers, then calls playVideo with the channel ID saved in SharedPreferences. playVideo stops
 * the previous stream using the old value of the url field, resolves the new URL, and posts
 * message 90 to 93 from a worker thread to rHandler, which runs on the main thread and either sets
 * the VideoView path or starts timerplayer. The url field is the playing stream, while preview_url
 * and preview_id are the channel highlighted in the list; the guide tabs and guide playback use
 * the latter. The volatile gplayer_* flags coordinate the worker threads that load rtmp, udp and
 * mms streams.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoGeminiActivity extends Activity
{
	TabHost 			mTabHost 			= null;
	TabWidget			mTabWidget 			= null;
	/**
	 * Channel list inside myListLayout; each row is one map from myDataList, and ItemId is read
	 * back from the row map on click and on selection.
	 */
	MyListView			myListView			= null;
	/**
	 * Guide list for tab 0 (today). Only previewView and previewClear fill it, and it is the list
	 * that highlights the programme now airing.
	 */
	MyListView2			myPreviewListView0	= null;
	/**
	 * myPreviewListView1 to myPreviewListView6 show the guide for 1 to 6 days before today,
	 * matching previewdates[1..6], and are filled by previewsView.
	 */
	MyListView2			myPreviewListView1	= null;
	MyListView2			myPreviewListView2	= null;
	MyListView2			myPreviewListView3	= null;
	MyListView2			myPreviewListView4	= null;
	MyListView2			myPreviewListView5	= null;
	MyListView2			myPreviewListView6	= null;
    
    /**
     * Container of the channel list; its visibility decides whether BACK closes the list or asks
     * to exit, and mLayoutGone hides it.
     */
    AbsoluteLayout 		myListLayout 		= null;
    
	/**
	 * One map per channel, in the order ValidateActivity.tv returns them, with keys ItemView (icon
	 * bitmap), ItemTitle, ItemId (three-digit zero-padded ID) and ItemView2 (source badge
	 * drawable).
	 */
	private ArrayList<HashMap<String, Object>> myDataList 			= null;
	/**
	 * Path that rHandler hands to the VideoView. It is reset to null at the start of every
	 * message, so a null value means the message started nothing on the VideoView.
	 */
	private String murl 			= null;
	private String url 				= null;
	private VideoView	myVideoView	= null;

    /**
     * mRunnable reposts itself on mHandler every 1000 ms for the activity's lifetime, showing the
     * two loading layouts whenever the VideoView is not playing.
     */
    private Runnable 	mRunnable 		= null;
    private Handler 	mHandler 		= null;
    
	private LinearLayout	progressLayout=null;
	private LinearLayout	progressLayout_channel=null;
	/**
	 * Daemon timer that timeVideo uses for the delayed playVideo call; it is cancelled and
	 * replaced on every click, so only the latest pending play runs.
	 */
	private Timer 			pTimer	= null;
	private TimerTask 		pTimerTask = null;
    
    /**
     * True while a worker thread is inside mediaplayerload. Combined with gplayer_port < 0 it
     * means a load is still in flight, because the port is reset to -1 just before the load call.
     */
    private volatile boolean gplayer_thread_started	= false;
	private boolean gplayer_playing				= false;
	/**
	 * Set under a lock on the activity by the one worker thread that runs the unload and exit
	 * sequence, so a second caller returns instead of repeating it.
	 */
	private volatile boolean gplayer_exiting		= false;
    /**
     * Port returned by mediaplayerload. It is -1 before and during a load and stays negative on
     * failure; a positive value marks a loaded stream that must be unloaded before the next rtmp,
     * udp or mms play.
     */
    private volatile int gplayer_port			= -1;
    
	/**
	 * The seek bar and the two time labels are only written by setTimeLayout, from timerplayer's
	 * time-shift state.
	 */
	private SeekBar 	mSeekbar  		= null;    
	private TextView 	mTimenow  		= null;    
	private TextView 	mTimetotal 		= null;
    
	private MGtimerplayer	timerplayer 		= null;
	/**
	 * Hides the time-shift bar; every key press that shows the bar reposts it 3000 ms later, so
	 * the bar disappears 3 s after the last press.
	 */
	private Runnable        timelayerRunnable   = null;
    
    private LinearLayout	timeLayout 			= null;
    
    /**
     * Main-thread handler on which timelayerRunnable and listHideRunnable are scheduled and
     * cancelled.
     */
    private Handler 		myTimerHandler	 	= null;
    /**
     * listHideRunnable hides the channel list 30 s after showListView last rescheduled it, and
     * does nothing if the list is already hidden.
     */
    private Runnable 		listHideRunnable 	= null; /* listview */
    private Runnable 		numberPlayRunnable 	= null;
    
	/**
	 * Programme text now airing and next, shown in the info panel; setPreviewValue computes both
	 * from the saved channel's guide.
	 */
	private String 		preview_current 	= null;
	private String 		preview_next 		= null;
    /**
     * preview_url and preview_id belong to the channel highlighted in the list, set by urlVideo.
     * They can differ from url, which is the channel actually playing.
     */
    private String preview_url		= null;
    private String preview_id		= null;
    
    private LinearLayout	noVideoTip		= null;
    
    /**
     * Alternative guide source, used when a channel's introduction ID passes isTvmaoID and the
     * stored guide fails tvmaoGetRight.
     */
    private Tvmao        tvmaoer     = null;
    
	private ScrollTextView	scrollText	= null;
	
    /**
     * Guide tab that holds focus: 0 to 6 are tabs, and -1 means focus is back on the channel list.
     * Moving right wraps from 6 to 0; moving left from 0 goes to -1.
     */
    private int				setCurrentTabIndex	= -1;
    
	/**
	 * Source for the guides of past days (tabs 1 to 6), keyed by date, channel ID and tab index.
	 */
	private PreviewsGet previewgeter	= null;    
    
	/**
	 * Dates as yyyy-MM-dd, index 0 today and index i for i days earlier. They label the tabs,
	 * select the guide day, and form the date part of a playback request.
	 */
	private String[] previewdates = new String[7];
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videogemini);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        // previewDate must run before the tabs are added, because each tab's label reads
        // previewdates.
        previewgeter = new PreviewsGet();
        previewDate();
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);  
        mTabHost.setup();

        mTabWidget = mTabHost.getTabWidget();
        TabWidget tabs=(TabWidget)findViewById(android.R.id.tabs);
		tabs.setFocusable(false);
        mTabHost.setFocusable(false);
        
        // Seven tabs whose order matches previewdates, so tab i shows the guide for i days ago.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.LinearLayout001).setIndicator(previewdates[0]));
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setContent(R.id.LinearLayout002).setIndicator(previewdates[1]));
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setContent(R.id.LinearLayout003).setIndicator(previewdates[2]));
        mTabHost.addTab(mTabHost.newTabSpec("tab4").setContent(R.id.LinearLayout004).setIndicator(previewdates[3]));
        mTabHost.addTab(mTabHost.newTabSpec("tab5").setContent(R.id.LinearLayout005).setIndicator(previewdates[4]));
        mTabHost.addTab(mTabHost.newTabSpec("tab6").setContent(R.id.LinearLayout006).setIndicator(previewdates[5]));
        mTabHost.addTab(mTabHost.newTabSpec("tab7").setContent(R.id.LinearLayout007).setIndicator(previewdates[6]));
        
        tvmaoer = new Tvmao();
        
        mSeekbar = (SeekBar)findViewById(R.id.timeSeekBar); 
        mTimenow = (TextView)findViewById(R.id.timeNow); 
        mTimetotal = (TextView)findViewById(R.id.timeTotal);
        // Seek bar width is 1120 px minus the current widths of the two time labels that sit
        // beside it.
        mSeekbar.getLayoutParams().width = 1120 - mTimenow.getWidth() - mTimetotal.getWidth();
        
        myVideoView = (VideoView) findViewById(R.id.videoView);
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
			    if(true)
			    {
			        if(url!=null&&url.startsWith("p2p://"))
			        {
			            String[] arrs = url.split("/");
			            String[] opts = arrs[3].split("\\.");
			            ValidateActivity.tv.s0(opts[0],arrs[2],ValidateActivity.tv.GetMac(),0);
			            String path = ("http://127.0.0.1:9906/"+opts[0]+"."+opts[1]);
			            System.out.println("#################### vod path: "+path);
			            myVideoView.setVideoPath(path);
			            myVideoView.start();
			        }
			    }
			}
		});

        timerplayer = new MGtimerplayer();
        timerplayer.gemini_player_init(this,myVideoView,ValidateActivity.tv.getCpuID(),ValidateActivity.tv.GetMac());
        
        timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        progressLayout = (LinearLayout) findViewById(R.id.progressBar);
        progressLayout_channel = (LinearLayout) findViewById(R.id.linearLayout_channel);
        Drawable drawable = getResources().getDrawable(R.drawable.list);
        progressLayout_channel.setBackgroundDrawable(drawable);
        
        mHandler = new Handler();
        // Polling instead of player callbacks: each second the loading layouts are shown or hidden
        // from isPlaying.
        mRunnable = new Runnable() {  
            public void run() { 
            	if(myVideoView.isPlaying())
            	{
            		progressLayout.setVisibility(View.GONE);
            		progressLayout_channel.setVisibility(View.GONE);
            	}
            	else
            	{
            		progressLayout.setVisibility(View.VISIBLE);
            		progressLayout_channel.setVisibility(View.VISIBLE);
            	}
            	mHandler.postDelayed(this, 1000);
            }  
         };  
         mHandler.postDelayed(mRunnable, 1000);
         
        myListLayout = (AbsoluteLayout) findViewById(R.id.listLayout);
        
        /* begin: for play video */
        myListView = (MyListView)findViewById(R.id.listView); 
        
        // Clicking a row plays it: timeVideo stops the current stream and schedules playVideo 200
        // ms later, urlVideo records the row as the preview channel, and the list is hidden.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
             String id = (String)((HashMap<String,Object>)myListView.getItemAtPosition(arg2)).get("ItemId");  
             
            System.out.println("id:" + id);
             timeVideo(id);
             urlVideo(id);
             
             mLayoutGone();  
         }  
        }); 
        
        // Moving the highlight does not change what plays; it only fills today's guide for the
        // highlighted channel and records it in preview_url and preview_id for the guide tabs.
        myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            	
                System.out.println("onItemSelected:" + parent.getSelectedItemId());
                
                String id2 = (String)((HashMap<String,Object>)myListView.getItemAtPosition(position)).get("ItemId");
                previewView(id2);
                urlVideo(id2);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        /* end: for play video */
        
        /* begin: for preview date before click item*/
        myPreviewListView0 = (MyListView2)findViewById(R.id.preview_listView0); 
        
        // Each guide list passes its own tab index, so a click can be matched to
        // previewdates[index] as the programme's date.
        myPreviewListView0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(0,myPreviewListView0,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView1 = (MyListView2)findViewById(R.id.preview_listView1); 
        
        myPreviewListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(1,myPreviewListView1,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView2 = (MyListView2)findViewById(R.id.preview_listView2); 
        
        myPreviewListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(2,myPreviewListView2,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView3 = (MyListView2)findViewById(R.id.preview_listView3); 
        
        myPreviewListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(3,myPreviewListView3,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView4 = (MyListView2)findViewById(R.id.preview_listView4); 
        
        myPreviewListView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(4,myPreviewListView4,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView5 = (MyListView2)findViewById(R.id.preview_listView5); 
        
        myPreviewListView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(5,myPreviewListView5,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myPreviewListView6 = (MyListView2)findViewById(R.id.preview_listView6); 
        
        myPreviewListView6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {  
        	 previewOnItemClick(6,myPreviewListView6,arg0,arg1,arg2,arg3);
         }  
        }); 
        
        myDataList = new ArrayList<HashMap<String, Object>>();  
        int i = 0;
        int size = ValidateActivity.tv.urlSize();
        
        for(i=0;i<size;i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();  

            // The icon is decoded from the app's files directory under icon/, using the file name
            // from imageGet.
            map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()+"/icon/"+ValidateActivity.tv.imageGet(i)));  

            map.put("ItemTitle",ValidateActivity.tv.nameGet(i));

            // IDs are zero-padded to three digits, for example 7 becomes "007"; Integer.parseInt
            // turns it back into 7 wherever the ID is used.
            map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
            
            // Badge from sourceGet: "hd" and "p" get their own drawables, and every other value
            // gets R.drawable.s.
            if(ValidateActivity.tv.sourceGet(i).equals("hd"))
            {
            	map.put("ItemView2", R.drawable.h); 
            }
            else if(ValidateActivity.tv.sourceGet(i).equals("p"))
            {
            	map.put("ItemView2", R.drawable.p); 
            }
            else
            {
            	map.put("ItemView2", R.drawable.s);
            }
            myDataList.add(map); 
        }  
        /* end: for play video */

        pageView();
        setTabWidget();
        
        // The channel list starts hidden; ENTER or DPAD_CENTER shows it.
        mLayoutGone();
       
        /* begin: for hidden listView after 30s */
        myTimerHandler = new Handler();
        timelayerRunnable  = new Runnable() {  
            public void run() { 
                if (timeLayout.isShown()) {
                	timeLayout.setVisibility(View.GONE);
                	timeLayout.clearFocus();
                }
            }
        };
        
        listHideRunnable  = new Runnable() {  
            public void run() { 
                if (myListLayout.isShown()) {
                	mLayoutGone();
                }
            }
        };
        /* end: for hidden listView after 30s */

        String id = getCurrentID();
        // Resumes the channel played last time; getCurrentID returns "1" when nothing has been
        // saved yet.
        playVideo(id);
        
		scrollText=(ScrollTextView)findViewById(R.id.scrolltext);
		scrollText.setText("");
		// init is called here once with empty text; ScrollText repeats it after setting the real
		// text.
		scrollText.init(getWindowManager());
		if(ValidateActivity.tv.scrollText!=null)
		{
			// Shown only when ValidateActivity.tv.scrollText is set: at x 0, y 530, 1000 by 58 px,
			// speed 2.5, font size 25, white.
			ScrollText(ValidateActivity.tv.scrollText,0,530,1000,58,2.5f,25,"FFFFFF");
		}

    }
    private void setInvalidVideo()
    {
			Dialog alertDialog = new AlertDialog.Builder(
					 this).
					 setMessage(getString(R.string.player14_text)).
					 setNegativeButton(getString(R.string.player15_text), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
						 }
					 }).
					 create();
					 alertDialog.show();
    }
    /**
     * Uses the currentImage and currentTitle fields of ValidateActivity.tv for the icon and name.
     * The program lines come from the saved channel.
     */
    private void setInfoLayout()
    {
			ImageView channel_image=(ImageView)findViewById(R.id.channel_image);
			TextView channel_name=(TextView)findViewById(R.id.channel_name);
			TextView channel_text0=(TextView)findViewById(R.id.channel_text0);
			TextView channel_text1=(TextView)findViewById(R.id.channel_text1);
			TextView channel_text2=(TextView)findViewById(R.id.channel_text2);
			
			channel_image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir()+"/icon/"+ValidateActivity.tv.currentImage));
			channel_name.setText(ValidateActivity.tv.currentTitle);

            // setPreviewValue reads the channel ID saved in SharedPreferences, so saveCurrentID
            // must run before this call for the lines to match the channel.
            setPreviewValue();
			
			channel_text1.setText(getString(R.string.player3_text) + preview_current);
			channel_text2.setText(getString(R.string.player4_text) + preview_next);
    }
    
    /**
     * Icon and title come from the given ID, but the programme lines still come from
     * setPreviewValue and the saved ID; previewOnItemClick therefore saves preview_id before
     * calling this.
     */
    private void setInfoLayout(String id)
    {
			ImageView channel_image=(ImageView)findViewById(R.id.channel_image);
			TextView channel_name=(TextView)findViewById(R.id.channel_name);
			TextView channel_text0=(TextView)findViewById(R.id.channel_text0);
			TextView channel_text1=(TextView)findViewById(R.id.channel_text1);
			TextView channel_text2=(TextView)findViewById(R.id.channel_text2);
			
			int mid = Integer.parseInt(id);
		    final String title = ValidateActivity.tv.getVideoName(mid);
		    String image = ValidateActivity.tv.getVideoImage(mid);
			
			channel_image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir()+"/icon/"+image));
			channel_name.setText(title);

            setPreviewValue();
			
			channel_text1.setText(getString(R.string.player3_text) + preview_current);
			channel_text2.setText(getString(R.string.player4_text) + preview_next);
    }

    
    /**
     * Assumes the tab widget has exactly seven children, one per tab added in onCreate. Each title
     * is centred instead of bottom-aligned and each tab is 32 px high.
     */
    private void setTabWidget()
    {
		for (int i = 0; i < 7; i++)
		{
			View child = mTabWidget.getChildAt(i);
			TextView tv = (TextView)child.findViewById(android.R.id.title);
			// The cast depends on the tab indicator's title sitting in a RelativeLayout; a
			// different indicator layout would make it throw.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
 
			ViewGroup.LayoutParams child_params = child.getLayoutParams();
			child_params.height = 32;
		}
    }
    
    private void pageView()
    {
        /* begin: for page view */
        ArrayList<HashMap<String, Object>> page_list = new ArrayList<HashMap<String, Object>>();
        int i;
        
        for(i=0; i<myDataList.size(); i++) {
            if(i<=myDataList.size()-1) {
            	page_list.add((HashMap<String, Object>) myDataList.get(i));  
            }
            
        }
        
        // All channels are copied into a new list and handed to the list view in one call.
        myListView.setList(page_list, 13);
        /* end: for page view */
    }
    
    /**
     * Records the clicked or highlighted channel for the guide tabs. When tv has no URL for the
     * ID, preview_url and preview_id keep their previous values.
     */
    private void urlVideo(String id)
    {
        /* begin: for get url */
        int mid = Integer.parseInt(id);
               
        if(ValidateActivity.tv.getVideoUrl(mid) != null)
        {
        	preview_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
            preview_id = id;
        }
		System.out.println("preview_url:" + preview_url + " preview_id:" + preview_id);
        /* end: for get url */
    }
    
    /**
     * new_url is only logged. Playback stops at once, then playVideo runs on the timer's
     * background thread after 200 ms. The task cancels its timer after the first run, so the
     * 100000 ms period never repeats.
     */
    public void timeVideo(final String id) {
        /* begin: for get url */
        int mid = Integer.parseInt(id);
        String new_url = null;
               
        if(ValidateActivity.tv.getVideoUrl(mid) != null)
        {
        	new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
        }
		System.out.println("url:" + url +" new_url:" + new_url);
        /* end: for get url */
        
        if(myVideoView != null && myVideoView.isPlaying()){  
        	myVideoView.stopPlayback();
        	myVideoView.pause();
        }
        
        // Cancelling a pending timer means several quick clicks start only the last channel.
        if(pTimer != null) {
        	pTimer.cancel();
        	pTimer = null;
        }
        
        pTimer = new Timer(true);
        pTimerTask = new TimerTask() {  
        	public void run() { 
        			playVideo(id);
                    pTimer.cancel();
                    pTimer = null;
                }  
            };  
        pTimer.schedule(pTimerTask, 200, 100000);
    }

    /**
     * Switches playback to the channel with the given ID in four steps: save the ID, stop the old
     * stream by the scheme of the old url, replace url, then hand the new stream to rHandler or a
     * loader thread. It can be called from the main thread or from timeVideo's timer thread.
     */
    public void playVideo(final String id) 
    {
		// Saved first because setInfoLayout, posted at the end, reads the saved ID.
		saveCurrentID(id);
    	
        // A load is in flight. If another thread is already running the exit sequence this call
        // gives up; otherwise it asks the loader to exit.
        if(gplayer_thread_started&&gplayer_port<0)
        {
        	if(gplayer_exiting)
        		return;
        	ValidateActivity.tv.mediaplayerexit();
        }
        
        if(url!=null)
        {   	
        	if(url.startsWith("p2p://"))
        	{
        		System.out.println("####################stop p2p:"+url+"####################");
                String[] opts = url.split("/")[3].split("\\."); 
                ValidateActivity.tv.sendHttpRequestStop(opts[0]);
        	}
        	else if(url.startsWith("http://")||url.startsWith("rtsp://"))
        	{
                if(myVideoView != null && myVideoView.isPlaying()){  
                	myVideoView.stopPlayback();
                	myVideoView.pause();
                }
        	}
        	else if(url.startsWith("rtmp://")||url.startsWith("udp://")
        			||url.startsWith("mms://"))
        	{
                	// The loaded stream is unloaded only when no load is running and an earlier
                	// load returned a port.
                	if(!gplayer_thread_started&&gplayer_port>0)
                	{
                    	ValidateActivity.tv.mediaplayerunload();
                	}
                    if(myVideoView != null) {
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
    		
        /* begin: for get url */
        int mid = Integer.parseInt(id);
        String password_tmp = null;
        String urlid = id;
        
        // url changes only when tv has a URL for the ID; otherwise the previous url is started
        // again.
        if(ValidateActivity.tv.getVideoUrl(mid) != null)
        {
        	url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
        }

        if(ValidateActivity.tv.getVideoPassword(mid) != null)
        {
            password_tmp = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoPassword(mid));
        }
        final String password = password_tmp;
        /* end: for get url */
        if(url!=null)
        {
        	// The thread only posts the message; rHandler runs on the main thread and calls s1 or
        	// s0. Any message 90 still queued is removed, so only the latest request is handled.
        	if(url.startsWith("p2p://"))
        	{
        		new Thread(new Runnable(){
            		public void run(){
            			Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("url",url);
                        data.putString("password",password);
                        msg.setData(data);
                        msg.what = 90;
                		
                		if(rHandler.hasMessages(90))
                			rHandler.removeMessages(90);
                        rHandler.sendMessage(msg);
                     }
                 }).start();
        	}
        	else if(url.startsWith("http://")||url.startsWith("rtsp://"))
        	{
        		// Before playing http or rtsp directly in the VideoView, a load still in flight
        		// for an rtmp, udp or mms stream is told to exit.
        		if(gplayer_thread_started&&gplayer_port<0)
                {
                	ValidateActivity.tv.mediaplayerexit();
                }
        		new Thread(new Runnable(){
            		public void run(){
            			Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("url",url);
                        msg.setData(data);
                        msg.what = 91;
                		
                		if(rHandler.hasMessages(91))
                			rHandler.removeMessages(91);                        
                        rHandler.sendMessage(msg);
                     }
                 }).start();
        	}
        	else if(url.startsWith("rtmp://")||url.startsWith("udp://")
        			||url.startsWith("mms://"))
        	{
        		// Loader thread with three entry states. A load in flight is stopped by the thread
        		// that wins gplayer_exiting: unload, wait 2 s, and if still loading call exit and
        		// poll once a second up to 10 times. A finished load with a port is unloaded after
        		// 1 s. A started flag with a port already set means another loader is about to
        		// post, so this thread returns.
        		new Thread(new Runnable(){
            		public void run(){               			
        				if(gplayer_thread_started&&gplayer_port<0)
                		{
        					synchronized(VideoGeminiActivity.this) {
        						if(gplayer_exiting)
        							return;
        						gplayer_exiting = true;
        					}
        					
        					ValidateActivity.tv.mediaplayerunload();
        					ValidateActivity.tv.sleep(2000);
        					
        					if(gplayer_thread_started&&gplayer_port<0)
        					{
	                    		ValidateActivity.tv.mediaplayerexit();
	                    		int ii = 0;
	                    		for(ii=0;ii<10;ii++)
	                    		{
	                    			ValidateActivity.tv.sleep(1000);
	                    			if(!gplayer_thread_started)
	                    			{
	                    				gplayer_exiting = false;
	                    				break;
	                    			}
	                    		}
        					}
                		}
                		else if(!gplayer_thread_started&&gplayer_port>0)
                		{
                			ValidateActivity.tv.mediaplayerunload();
        					ValidateActivity.tv.sleep(1000);
                		}
                		else if(gplayer_thread_started)
                		{
                			return;
                		}             			
                		gplayer_exiting = false;
                		// Claims the loader slot; gplayer_port is set to -1 before the blocking
                		// load, so other threads see "load in flight" until it returns.
                		gplayer_thread_started  = true;

        				gplayer_port = -1;
        				gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
        				
        				System.out.println("#################### port: "+gplayer_port);
        				
        				// A negative port means the load failed: the flag is cleared and nothing
        				// is posted, so the VideoView is not started.
        				if(gplayer_port<0)
        				{
        					gplayer_thread_started  = false;
        				}
        				else
        				{
        					try {
        			             // Writes playlist.m3u8 into the app's files directory, the same
        			             // file that murl points to below.
        			             FileOutputStream outStream = openFileOutput("playlist.m3u8",Context.MODE_WORLD_READABLE);
        			             String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n";
 			                     text += ("#EXTINF:10,\nhttp://127.0.0.1:"+Integer.toString(gplayer_port)+"/video.ts\n#EXT-X-ENDLIST\n");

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
        					
        					String murl = getFilesDir()+"/"+"playlist.m3u8";
        					Message msg = new Message();
        					Bundle data = new Bundle();
        					if(ValidateActivity.tv.getCpuName().equals("AML8726")
        							||url.startsWith("udp://"))
        					{
        						data.putString("url",murl);
        					}
        					else
        					{
        						data.putString("url","http://127.0.0.1:8084/video.ts");
        					}
        					
                            msg.setData(data);
                            msg.what = 92;
                    		
                    		if(rHandler.hasMessages(92))
                    			rHandler.removeMessages(92);                            
                            rHandler.sendMessage(msg);
                            // The flag is cleared only after the message is queued, so another
                            // play request in between sees a port and returns instead of loading
                            // again.
                            gplayer_thread_started  = false;
        				}
                     }
                 }).start();
        	}
        	else if(url.startsWith("gemini://"))
        	{
        		// urlid carries the channel ID string, which timerplayer needs along with the URL.
        		new Thread(new Runnable(){
            		public void run(){
            			Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("url",url);
                        data.putString("urlid",urlid);
                        msg.setData(data);
                        msg.what = 93;
                		
                		if(rHandler.hasMessages(93))
                			rHandler.removeMessages(93);
                        rHandler.sendMessage(msg);
                     }
                 }).start();
        	}
        	
            // The info panel is refreshed through a main-thread handler because this method may be
            // running on the timer thread.
            Message msg_setInfoLayout = new Message();
            infoHandler.sendMessage(msg_setInfoLayout);
        }
    }
    
    /**
     * Created during activity construction on the main thread, so setInfoLayout always runs on the
     * UI thread.
     */
    private Handler infoHandler = new Handler()
    {
    	 @Override  
    	 public void handleMessage(Message msg)
    	 {
    		 setInfoLayout();   
    	 }
    };
    /**
     * Runs on the main thread and is the only place that starts the VideoView or timerplayer for a
     * new channel. Messages 90 to 92 end by setting murl on the VideoView; message 93 returns
     * early in both of its branches.
     */
    private Handler rHandler = new Handler()
    {

            @Override
            public void handleMessage(Message msg) {
            	murl = null;
                    switch(msg.what)
                    {
                    case 90:
                    	String url = msg.getData().getString("url");
                    	String password = msg.getData().getString("password");
                        // Same parsing as the completion listener: arrs[2] is the host and opts[0]
                        // the stream name; a non-empty password selects s1, otherwise s0 is
                        // called.
                        String[] arrs = url.split("/");
                        String[] opts = arrs[3].split("\\."); 
                        if(password != null && !password.equals("")) {
                        	ValidateActivity.tv.s1(opts[0],arrs[2],password,ValidateActivity.tv.GetMac(),0);
                        }else {
                        	ValidateActivity.tv.s0(opts[0],arrs[2],ValidateActivity.tv.GetMac(),0);
                        }
                		murl = "http://127.0.0.1:9906/"+opts[0]+"."+opts[1];
                    	break;
                    case 91:
                    case 92:
                    	murl = msg.getData().getString("url");
                		System.out.println("#################### gplayer called ####################");
                    	break;
                    case 93:
                    	murl = msg.getData().getString("url");
                        String urlid = msg.getData().getString("urlid");
                		// On failure the error dialog is shown and the VideoView is left
                		// untouched; on success the time-shift bar is shown and hides itself after
                		// 3 s.
                		if(!timerplayer.gemini_player_start(murl,urlid)) {
                            setInvalidVideo();
                			return;
                		}
                		
                		myTimerHandler.removeCallbacks(timelayerRunnable);
                		myTimerHandler.postDelayed(timelayerRunnable, 3000);
                		setTimeLayout();
                		timeLayout.setVisibility(View.VISIBLE);
                		
                		return;
                    default:
                    	break;
                    }
                    
                	// Reached only for 90, 91 and 92; pause before setVideoPath makes sure the old
                	// path stops before the new one starts.
                	if(murl!=null)
                	{
            			myVideoView.pause();
            			myVideoView.setVideoPath(murl);
                        myVideoView.start();
                	}
            }
    };

	/**
	 * Used before guide playback: timerplayer stays initialised so gemini_player_playback_start
	 * can run right after.
	 */
	private void stopVideoWithoutTimerPlayer()
	{
		if(myVideoView != null) {
			myVideoView.pause();
		}
		ValidateActivity.tv.mediaplayerunload();
	}
		
	/**
	 * Full shutdown used when exit is confirmed: timerplayer is uninitialised and the external
	 * player unloaded.
	 */
	private void stopVideo()
	{
		if(myVideoView != null) {
			myVideoView.pause();
		}
		
		if(timerplayer!=null)timerplayer.gemini_player_uninit();
		ValidateActivity.tv.mediaplayerunload();
	}
	

	/**
	 * The seek range is mMax - mMin, and progress is mIndexOffset - mMin. With min 1000, max 4600
	 * and offset 2800, max becomes 3600 and progress 1800.
	 */
	private void setTimeLayout()
	{
		mSeekbar.setMax((int)(timerplayer.gemini_player_mMax()-timerplayer.gemini_player_mMin()));
        mSeekbar.setProgress((int) (timerplayer.gemini_player_mIndexOffset()-timerplayer.gemini_player_mMin()));
        mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mSec()));  
        mTimenow.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));
        // If the current position has passed mSec, the total label shows the position instead, so
        // total never reads less than now.
        if(timerplayer.gemini_player_mIndexTime()>timerplayer.gemini_player_mSec())
        	mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));  
	}

	
	/**
	 * Focus is cleared as well, so remote keys stop reaching the hidden list.
	 */
	private void mLayoutGone() {
		myListLayout.setVisibility(View.GONE);
		myListLayout.clearFocus();
	}

	/**
	 * Shown when the guide entry chosen for playback returns no positive result from timerplayer.
	 */
	private void mLayoutTimeShow() {
		Toast.makeText(this,getString(R.string.novidetip),Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Fills the guide of tab inx (1 to 6) for channel id. Guide text is a list of "time#text"
	 * entries separated by '|'; for example "08:00#News|09:00#Weather" gives two rows. Entries
	 * without '#' are skipped. Text of 5 characters or fewer clears the tab.
	 */
	private void previewsView(MyListView2 myPreviewListView, String id, int inx)
	{
        // Weekday (Calendar.DAY_OF_WEEK) of that tab's date, which is the day the tvmao fallback
        // asks for.
        int week = getWeekFromDate(previewdates[inx]);

        /* begin: for get preview */
        int mid = Integer.parseInt(id);
        
        String preview_tmp = previewgeter.preview_get(previewdates[inx],id,inx);        
		String previewID = ValidateActivity.tv.getIntroductionID(mid);
		
		// set previews for Tvmao
		if(tvmaoer.isTvmaoID(previewID)&&!tvmaoer.tvmaoGetRight(preview_tmp))
		{
			preview_tmp = tvmaoer.getPreview(previewID, tvmaoer.week(week));
			if(tvmaoer.tvmaoGetRight(preview_tmp)) {
				previewgeter.preview_set(id,inx, preview_tmp);
				tvmaoer.setPreviewsToServer(previewdates[inx], id, preview_tmp);
			}
		}
		final String preview = preview_tmp;
        /* end: for get preview */
                
        /* begin: for get url */
        String previewView_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
        /* end: for get url */
        
        if(preview != null && !preview.equals("") && preview.length()>5) {
        	String previews[] = preview.split("\\|");
            
            ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();  

            int i = previews.length - 1;
            for(i=0;i<previews.length;i++) {
            	String items[] = previews[i].split("#");
            	HashMap<String, Object> map = new HashMap<String, Object>();  
            	if(items.length >= 2) {
            		map.put("PreviewTime", items[0]);  
            		map.put("PreviewText", items[1]);
	                if(previewView_url.startsWith("gemini://"))
	                	map.put("PreviewImage", R.drawable.ctrlplay);
                    dataList.add(map);  
            	}
            }
            
            MySimpleAdapter2 myPreviewAdapter = new MySimpleAdapter2( this,
                    dataList,
                    R.layout.gemini_listitem,
                    new String[] {"PreviewTime", "PreviewText", "PreviewImage"},
                    new int[] {R.id.PreviewTime, R.id.PreviewText, R.id.PreviewImage} );
            
            // Called before the adapter is attached to the list.
            myPreviewAdapter.setAllTimeout();
            
            myPreviewListView.setAdapter(myPreviewAdapter);   
        } else { // null
        	previewsClear(inx);
        }

	}
	
	/**
	 * Fills today's guide (tab 0) and selects the programme now airing. previews_curr counts
	 * entries whose start time is at or before now, minus one. With entries 08:00, 09:30 and 11:00
	 * at 10:15 the count is 2, so index 1 (09:30) is highlighted and selected.
	 */
	private void previewView(String id)
	{
		
    	Calendar c = Calendar.getInstance();
    	int nhour = c.get(Calendar.HOUR_OF_DAY); // 当前的小时
    	int nminute = c.get(Calendar.MINUTE); // 当前的分钟
    	int week = c.get(Calendar.DAY_OF_WEEK);//周几(天)

        /* begin: for get preview */
        int mid = Integer.parseInt(id);
        
        // Today's guide comes from tv's stored introduction, not from previewgeter; a tvmao result
        // is written back with setVideoIntroduction.
        String preview_tmp = ValidateActivity.tv.getVideoIntroduction(mid);        
		String previewID = ValidateActivity.tv.getIntroductionID(mid);
		
		// set previews for Tvmao
		if(tvmaoer.isTvmaoID(previewID)&&!tvmaoer.tvmaoGetRight(preview_tmp))
		{
			preview_tmp = tvmaoer.getPreview(previewID, tvmaoer.week(week));
			if(tvmaoer.tvmaoGetRight(preview_tmp)) {
				ValidateActivity.tv.setVideoIntroduction(mid, preview_tmp);
				tvmaoer.setPreviewToServer(id, preview_tmp);
			}
		}
		final String preview = preview_tmp;
        /* end: for get preview */
		
        /* begin: for get url */
        String previewView_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
        /* end: for get url */
		
        System.out.println("#################### preview.length() ####################"+(preview != null ? preview.length() : 0));
        if(preview != null && !preview.equals("") && preview.length()>5) {
        	String previews[] = preview.split("\\|");
            
            ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();  
            
            int i = 0;
            int previews_curr = -1;
            for(i=0;i<previews.length;i++) {
            	String items[] = previews[i].split("#");
            	HashMap<String, Object> map = new HashMap<String, Object>();  
            	if(items.length >= 2) {
            		map.put("PreviewTime", items[0]);  
            		
            		String tvitem[] = items[0].split(":");
            		if(tvitem.length >= 2) {
            			int thour = Integer.parseInt(tvitem[0]);
            			int tminute = Integer.parseInt(tvitem[1]);
    	            	if(thour < nhour) {
    	            		previews_curr++;
    	            		if(previewView_url.startsWith("gemini://"))
    	            			map.put("PreviewImage", R.drawable.ctrlplay);
    	            	} else if(thour == nhour && tminute <= nminute) {
    	            		previews_curr++;
    	            		if(previewView_url.startsWith("gemini://"))
    	            			map.put("PreviewImage", R.drawable.ctrlplay);
    	            	}
            		}
            		map.put("PreviewText", items[1]);
                    dataList.add(map);  
            	}
            }
            
            MySimpleAdapter2 myPreviewAdapter = new MySimpleAdapter2( this,
                    dataList,
                    R.layout.gemini_listitem,
                    new String[] {"PreviewTime", "PreviewText", "PreviewImage"},
                    new int[] {R.id.PreviewTime, R.id.PreviewText, R.id.PreviewImage} );
            
            System.out.println("time:"+nhour+":"+nminute);
            System.out.println(previews_curr);
            
            // The adapter is attached only when some entry has started; otherwise today's list
            // keeps whatever it showed before.
            if(previews_curr < previews.length && previews_curr >= 0) {
                String items[] = previews[previews_curr].split("#");
                if(items.length >= 2) {
                	myPreviewAdapter.setCurrentTime(items[0]);
                }
	            myPreviewListView0.setAdapter(myPreviewAdapter);
	            myPreviewListView0.setSelection(previews_curr);
            }
            
        } else { // null
        	previewClear();
        }
        
		return;
	}
	
	/**
	 * Empties today's list with the plain list item layout and no play icon column.
	 */
	private void previewClear()
	{
    	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    	dataList.clear();
    	
    	MySimpleAdapter myPreviewAdapter = new MySimpleAdapter(this,
                dataList,
                R.layout.pre_listitem,
                new String[] {"PreviewTime", "PreviewText"},
                new int[] {R.id.PreviewTime, R.id.PreviewText} );

        myPreviewListView0.setAdapter(myPreviewAdapter);
	}

	/**
	 * Empties the guide list of tab index 0 to 6; other values change nothing.
	 */
	private void previewsClear(int index)
	{
    	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    	dataList.clear();
    	
    	MySimpleAdapter myPreviewAdapter = new MySimpleAdapter(this,
                dataList,
                R.layout.pre_listitem,
                new String[] {"PreviewTime", "PreviewText"},
                new int[] {R.id.PreviewTime, R.id.PreviewText} );
        
        switch(index)
        {
        case 0:
        	myPreviewListView0.setAdapter(myPreviewAdapter);
        	break;
		case 1:
	        myPreviewListView1.setAdapter(myPreviewAdapter);
	        break;
		case 2:
	        myPreviewListView2.setAdapter(myPreviewAdapter);
	        break;
		case 3:
	        myPreviewListView3.setAdapter(myPreviewAdapter);
	        break;
		case 4:
	        myPreviewListView4.setAdapter(myPreviewAdapter);
	        break;
		case 5:
	        myPreviewListView5.setAdapter(myPreviewAdapter);
	        break;
		case 6:
	        myPreviewListView6.setAdapter(myPreviewAdapter);
	        break;
		default:
			break;
        }

	}
	
	/**
	 * Only ACTION_DOWN is inspected. Cases that return early never reach super, so the focused
	 * view never sees those presses; cases that break go on to the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch(keyCode) {
			// With the channel list open, BACK only closes it; the exit dialog appears only when
			// the list is already hidden.
			case KeyEvent.KEYCODE_BACK:
				if(myListLayout.isShown()) {
					mLayoutGone();
					return handled;
				}
				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.live_exit))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(getString(R.string.tip_true), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopVideo();
							finish();
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();
				// The dialog answers BACK, so its release does not close the screen behind it.
				return handled;
			// While the list is open, UP and DOWN restart its 30 s hide timer, and super then
			// moves the selection.
			case KeyEvent.KEYCODE_DPAD_UP:
				if(myListView.isShown()) {
					showListView();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(myListView.isShown()) {
					showListView();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				// time-shift: rewind on a gemini stream
				if(url != null && !myListView.isShown() && url.startsWith("gemini://")) {
					showTimerProgress();
					// The first press only reveals the bar; rewind happens on presses made while
					// it is still visible.
					if(timeLayout.isShown()) {
						timerplayer.gemini_player_rewind();
					} else {
						timeLayout.setVisibility(View.VISIBLE);
					}
					setTimeLayout();
					return handled;
				}
				if(myListView.isShown()) {
					showListView();
					showControlTabLeft();
					return handled;
				}
				// otherwise turn the volume down
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Volume drops one step and is clamped at 0, so at 0 it stays 0.
				if(--current < 0) {
					current = 0;
				}
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, current,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			// Mirror of DPAD_LEFT: time-shift forward, then the next guide tab, then volume up.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				// time-shift: forward on a gemini stream
				if(url != null && !myListView.isShown() && url.startsWith("gemini://")) {
					showTimerProgress();
					if(timeLayout.isShown()) {
						timerplayer.gemini_player_forward();
					} else {
						timeLayout.setVisibility(View.VISIBLE);
					}
					setTimeLayout();
					return handled;
				}
				if(myListView.isShown()) {
					showListView();
					showControlTabRight();
					return handled;
				}
				// otherwise turn the volume up
				AudioManager audio1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int max1 = audio1.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int current1 = audio1.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Volume rises one step and is clamped at the stream maximum.
				if(++current1 > max1) {
					current1 = max1;
				}
				audio1.setStreamVolume(AudioManager.STREAM_MUSIC, current1,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Opens the channel list on the playing channel: getVideoNum turns the saved ID
				// into its list position before the list is shown and focused.
				if(!myListView.isShown()) {
					String inx = getCurrentID();
					int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(inx));
					showListView();
					myListLayout.setVisibility(View.VISIBLE);
					myListLayout.requestFocus();
					myListView.setSelection(index);
				}
				break;
			default:
				break;
			}
		}
		handled = super.dispatchKeyEvent(event);
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item IDs 0 to 3 match the cases in onOptionsItemSelected.
		MenuItem setting = menu.add(0, 0, 0, getString(R.string.setting));
		setting.setIcon(R.drawable.setting);
		
		MenuItem network = menu.add(0, 1, 1, getString(R.string.net));
		network.setIcon(R.drawable.setting);
		
		MenuItem update = menu.add(0, 2, 2, getString(R.string.update2));
		update.setIcon(R.drawable.setting);
		
		MenuItem about = menu.add(0, 3, 3, getString(R.string.about));
		about.setIcon(R.drawable.about);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuID = item.getItemId();
		
		switch (menuID) {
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
		
		// Returns true for every item, including IDs it does not handle.
		return true;
	}
	
	private void setupActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SetupActivity.class);
		startActivity(intent);
	}
	
	private void networkActivity() {
        // Opens the system wireless settings screen instead of an activity of this app.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		startActivity(intent);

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
	
    /**
     * Does not show the list. It only restarts the 30 s countdown after which listHideRunnable
     * hides it.
     */
    private void showListView()
    {

    	myTimerHandler.removeCallbacks(listHideRunnable);
        myTimerHandler.postDelayed(listHideRunnable, 30000);
    }
    
	private void showTimerProgress()
	{
		// Restarts the 3 s countdown after which timelayerRunnable hides the time-shift bar.
		myTimerHandler.removeCallbacks(timelayerRunnable);
		myTimerHandler.postDelayed(timelayerRunnable, 3000);
	}
    
	/**
	 * Sets preview_current and preview_next from the saved channel's guide. With entries 08:00,
	 * 09:30 and 11:00 at 10:15, two have started, so current is entry 1 (09:30) and next is entry
	 * 2 (11:00). When all three have started the count 3 is clamped to 2, giving the same result.
	 */
	private void setPreviewValue()
	{
		String id = getCurrentID();
		
    	String preview = ValidateActivity.tv.getVideoIntroduction(Integer.parseInt(id));
    	Calendar c = Calendar.getInstance();
    	int nhour = c.get(Calendar.HOUR_OF_DAY); // 当前的小时
    	int nminute = c.get(Calendar.MINUTE); // 当前的分钟

                
    	// The guide is compared with the text "null", not the empty string; text of 5 characters
    	// or fewer gives the no-programme string for both fields.
    	if(preview != null && !preview.equals("null") && preview.length()>5) {
        	String previews[] = preview.split("\\|");
            
            int i = 0;
            int previews_curr = 0;
            for(i=0;i<previews.length;i++) {
            	
            	// Empty or one-character entries are skipped and not counted.
            	if(previews[i] == null || previews[i].equals("")||previews[i].length()<=1)
            		continue;
            	
            	String items[] = previews[i].split("#");
            	HashMap<String, Object> map = new HashMap<String, Object>();  
            	if(items[0] != null) {
            		map.put("PreviewTime", items[0]); // "11:00"
            		
            		String tvitem[] = items[0].split(":");
            		// An entry without '#' makes both fields the no-programme string and stops the
            		// scan.
            		if(items.length >= 2) {
            			int thour = Integer.parseInt(tvitem[0]);
            			int tminute = Integer.parseInt(tvitem[1]);
    	            	if(thour < nhour) {
    	            		previews_curr++;
    	            	} else if(thour == nhour && tminute <= nminute) {
    	            		previews_curr++;
    	            	}
            		} else {
            			preview_current = getString(R.string.live_no_text);
            			preview_next = getString(R.string.live_no_text);
            			return;
            		}
            	}
            }
            
            if(previews_curr >= previews.length) {
            	previews_curr = previews.length - 1;
            }
            
            // When nothing has started yet the count is 0, so preview_current keeps its earlier
            // value and only preview_next is set, to entry 0.
            if(previews_curr >= 1) {
	            String items[] = previews[previews_curr - 1].split("#");
	            if(items.length >= 2) {
	            	preview_current = items[1]; // 当前介绍
		            System.out.println("preview_current 0:" + items[0]);
	            }
            }
            
            if (previews.length <= previews_curr) previews_curr = 0;
            String items[] = previews[previews_curr].split("#");
            if(items.length >= 2) {
            	preview_next = items[1]; // 下一条介绍
            	
	            System.out.println("preview_next 0:" + items[0]);
            }
        } else { // null
        	preview_current = getString(R.string.live_no_text);
			preview_next = getString(R.string.live_no_text);
        }
	}
	
	/**
	 * Builds year-month-day followed by '|', without zero padding; Calendar.MONTH counts from 0,
	 * hence the +1.
	 */
	private String getYMD()
    {
    	Calendar c = Calendar.getInstance();
    	int year = c.get(Calendar.YEAR); // 获取当前年份
    	int month = c.get(Calendar.MONTH) + 1;// 获取当前月份
    	int day = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
    	return year + "-" + month + "-" + day + "|";
    }
	
	private void saveCurrentID(String id)
	{
		SharedPreferences settings = this.getSharedPreferences("myconfig123", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("current_id", id);
		// commit writes synchronously, so a getCurrentID call right after, such as in
		// setPreviewValue, sees the new ID.
		editor.commit();
	}
	
	private String getCurrentID()
	{
		SharedPreferences settings = this.getSharedPreferences("myconfig123", Activity.MODE_PRIVATE);
		
		// Falls back to channel "1" when no ID has been saved.
		String str = settings.getString("current_id", "1");
		return str;
	}
	
	/**
	 * Places the ticker with absolute coordinates, which requires its parent to be an
	 * AbsoluteLayout. init runs again after the new text is set and before startScroll.
	 */
	private void ScrollText(String text,int x,int y,int w,int h,float s,int fontsize,String color)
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
        scrollText.speedScroll(s);
        scrollText.setColor(color);
        scrollText.setText(text);
		scrollText.init(getWindowManager());
        scrollText.startScroll();
	}
	
	/**
	 * Moves the focused guide tab and shows the highlighted channel's guide for it. Right wraps 6
	 * to 0 and moves -1 to 0; left moves 0 to -1 without changing the visible tab, and previewShow
	 * ignores -1.
	 */
	private int ControlTab(boolean isRight)
	{
		if(isRight)
		{
			setCurrentTabIndex++;
			if(setCurrentTabIndex > 6)
				setCurrentTabIndex = 0;
			mTabHost.setCurrentTab(setCurrentTabIndex);
		}
		else
		{
			setCurrentTabIndex--;
			if(setCurrentTabIndex >= 0)
				mTabHost.setCurrentTab(setCurrentTabIndex);
			else
   				setCurrentTabIndex = -1;
		}
		
		previewShow(preview_id, setCurrentTabIndex);
		
		return setCurrentTabIndex;
	}
	
	/**
	 * Both the key focus and touch-mode focus calls are made, so the tab's list takes focus
	 * whatever input mode the device is in.
	 */
	private void setPreviewListViewFocusable(int inx)
	{
		switch(inx)
		{
		case 0:

			myPreviewListView0.setFocusable(true);
			myPreviewListView0.setFocusableInTouchMode(true);
			myPreviewListView0.requestFocus();
			myPreviewListView0.requestFocusFromTouch();
			break;
		case 1:
			myPreviewListView1.setFocusable(true);
			myPreviewListView1.setFocusableInTouchMode(true);
			myPreviewListView1.requestFocus();
			myPreviewListView1.requestFocusFromTouch();
			break;
		case 2:
			myPreviewListView2.setFocusable(true);
			myPreviewListView2.setFocusableInTouchMode(true);
			myPreviewListView2.requestFocus();
			myPreviewListView2.requestFocusFromTouch();
			break;
		case 3:
			myPreviewListView3.setFocusable(true);
			myPreviewListView3.setFocusableInTouchMode(true);
			myPreviewListView3.requestFocus();
			myPreviewListView3.requestFocusFromTouch();
			break;
		case 4:
			myPreviewListView4.setFocusable(true);
			myPreviewListView4.setFocusableInTouchMode(true);
			myPreviewListView4.requestFocus();
			myPreviewListView4.requestFocusFromTouch();
			break;
		case 5:
			myPreviewListView5.setFocusable(true);
			myPreviewListView5.setFocusableInTouchMode(true);
			myPreviewListView5.requestFocus();
			myPreviewListView5.requestFocusFromTouch();
			break;
		case 6:
			myPreviewListView6.setFocusable(true);
			myPreviewListView6.setFocusableInTouchMode(true);
			myPreviewListView6.requestFocus();
			myPreviewListView6.requestFocusFromTouch();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns focus to the channel list after the left key moves past tab 0.
	 */
	private void setListViewFocusable()
	{
		myListView.setFocusable(true);
		myListView.setFocusableInTouchMode(true);
		myListView.requestFocus();
		myListView.requestFocusFromTouch();
	}
	
	private void showControlTabLeft()
	{
		int inx = ControlTab(false);
		if(inx >= 0)
		{
			setPreviewListViewFocusable(inx);
		}
		else
		{
			setListViewFocusable();
		}
	}
	
	/**
	 * Right never yields -1, so focus always goes to a guide list.
	 */
	private void showControlTabRight()
	{
		int inx = ControlTab(true);
		if(inx >= 0)
		{
			setPreviewListViewFocusable(inx);
		}
	}
	
	private void previewOnItemClick(int inx, MyListView2 myPreviewListView, AdapterView<?> arg0,View arg1, int arg2, long arg3)
	{
		if(preview_url.startsWith("gemini://")) {
			String id = (String)((HashMap<String,Object>)myPreviewListView.getItemAtPosition(arg2)).get("PreviewTime");
			System.out.println("id:" + id);
			if(timerplayer == null||preview_url==null)
				return;
			
			long ret = 0;
			ret = timerplayer.gemini_player_playback(previewdates[inx] + "|" + id, preview_url,preview_id);
			
			if(ret > 0 && preview_id != null) {
				stopVideoWithoutTimerPlayer();
				timerplayer.gemini_player_playback_start(ret, preview_url,preview_id);
				url = preview_url;
				mLayoutGone();
				saveCurrentID(preview_id);
				setInfoLayout(preview_id);
			} else {
				mLayoutGone();
				mLayoutTimeShow();
			}
		}
	}
	
	/**
	 * Calendar is lenient, so subtracting past the start of a month rolls back: on day 2, i = 3
	 * gives day -1, the second-to-last day of the previous month.
	 */
	private void previewDate()
	{
        for(int i=0;i<7;i++) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
            cal.set(Calendar.DAY_OF_MONTH, day - i);
            previewdates[i] = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        }		
	}
	
    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday; if the date fails to
     * parse, the stack trace is printed and today's weekday is returned.
     */
    public static int getWeekFromDate(String aDate){

        Calendar calendar = Calendar.getInstance();
        try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(aDate));
        } catch (ParseException e) {
                e.printStackTrace();
        }
                return calendar.get(Calendar.DAY_OF_WEEK);//周几(天)
    }
	
    /**
     * Tab 0 uses previewView, which also highlights the programme now airing; tabs 1 to 6 use
     * previewsView with their own list; any other index, such as -1, does nothing.
     */
    private void previewShow(String id, int index)
    {
		switch(index)
		{
		case 0: previewView(id);break;
		case 1: previewsView(myPreviewListView1,id,index);break;
		case 2: previewsView(myPreviewListView2,id,index);break;
		case 3: previewsView(myPreviewListView3,id,index);break;
		case 4: previewsView(myPreviewListView4,id,index);break;
		case 5: previewsView(myPreviewListView5,id,index);break;
		case 6: previewsView(myPreviewListView6,id,index);break;
		default:
			break;
		}
    }
}
