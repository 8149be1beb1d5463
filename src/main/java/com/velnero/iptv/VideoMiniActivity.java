/*
 * Runs the channel screen: a channel list, a small video window, and a schedule list for the
 * focused channel, with a full-screen mode and an information overlay. Channel names, icons, URLs
 * and schedules are read with calls on ValidateActivity.tv. Focusing a row loads that channel's
 * schedule. Clicking a row either resizes the video or queues the channel to start 200 ms later
 * through playHandler. playVideo stops the previous stream according to its scheme, then a worker
 * thread posts a message to rHandler, which picks the local path and starts the VideoView. The
 * fields url, url_id, preview_url, videoScreenState and the gplayer flags are shared by these
 * paths. Two java.util timers and a clock Handler refresh the speed label, the loading spinner and
 * the date display.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoMiniActivity extends Activity {
    
    /**
     * PLAY_VIDEO, BAR_SHOW and SPEED_SHOW all equal 0 but go to three separate Handlers
     * (playHandler, bHandler, sHandler), so the shared value never clashes.
     */
    private final static int PLAY_VIDEO = 0;
    
    private final static int BAR_SHOW = 0;
    
    private final static int SPEED_SHOW = 0;
    
    /**
     * The codes from M_PLAY to G_THREAD are the what-values rHandler switches on. Each worker
     * thread in playVideo posts one of them for its URL scheme.
     */
    private final static int M_PLAY = 90;
    
    private final static int M_ERROR = 91;
    
    private final static int G_PLAY = 92;
    
    private final static int G_EXIT = 93;
    
    private final static int NO_PLAY_TIME = 101;
    
    private final static int RTSP_ERROR = 102;
    
    private final static int G_THREAD = 103;
    
    private AbsoluteLayout myListLayout = null;
    
    private AbsoluteLayout videoInfoLayout = null;
    
    /**
     * Only one video surface is used for every scheme. videoFullScreen and videoMiniScreen move it
     * between the 1280x720 rectangle and the small window.
     */
    private VideoView myVideoView = null;
    
    private ProgressBar myVideoBar = null;
    
    /**
     * The channel list. Its adapter is replaced whenever the category changes, so row positions
     * depend on the category shown and must be looked up with listRow.
     */
    private MyListView2 myListView = null;
    
    /**
     * The schedule list for the focused channel, filled by previewView. Clicking an entry asks
     * timerplayer for timeshift playback of that time.
     */
    private MyListView2 pre_ListView = null;
    
    /**
     * A main-thread Handler that runs the delayed digit-entry playback, the auto-hide of the time
     * bar and the speed poll, so all of them touch views on the UI thread.
     */
    private Handler myTimerHandler = null;
    
    /**
     * Runs 2 s after the last digit key in full screen. It also moves the list selection to the
     * typed channel.
     */
    private Runnable TimerRunnable_PlayVideo = null;
    
    /**
     * Runs 1 s after the list selection changes in full screen. The row is already selected, so it
     * only plays the channel and shows the overlay.
     */
    private Runnable TimerRunnable_PlayVideo_NoSelection = null;
    
    private String TimerRunnable_VideoId = null;
    
    /**
     * Digits typed in full screen, kept as text so that leading zeros survive until parsing. Each
     * runnable that consumes it empties it first.
     */
    private StringBuffer myStrkeyCode = null;
    
    /**
     * Holds the last digit toast so that the next key press can cancel it before showing a new
     * one.
     */
    private Toast toast = null;
    
    /**
     * 0 means the mini window and 1 means full screen. Every layout toggle updates this value
     * together with the view sizes.
     */
    private int videoScreenState = 0;
    
    /**
     * The index of the category shown in the list. 0 shows all channels through pageView, and LEFT
     * in the mini screen wraps it from 0 to the last category.
     */
    private int type_index = 0;
    
    private Runnable mRunnable = null;
    
    private Handler mHandler = null;
    
    /**
     * Read by worker threads and the main thread. True while a worker is loading an rtmp, udp or
     * mms stream. Together with gplayer_port below 0, it means a load is in progress.
     */
    private volatile boolean gplayer_thread_started = false;
    
    private boolean gplayer_playing = false;
    
    /**
     * Set by the first worker that takes on the unload-and-exit sequence, inside a lock on the
     * activity, so a second worker that arrives meanwhile returns instead of repeating it.
     */
    private volatile boolean gplayer_exiting = false;
    
    /**
     * The port returned by mediaplayerload. It is set to -1 just before each load, so a negative
     * value with gplayer_thread_started set marks a load still running.
     */
    private volatile int gplayer_port = -1;
    
    /**
     * A one-shot timer for the delayed channel start in timeVideo. It is cancelled each time a new
     * start is queued, so rapid clicks within 200 ms start only the last channel.
     */
    private Timer pTimer = null;
    
    private TimerTask pTimerTask = null;

    /**
     * The path rHandler hands to the VideoView. It is reset to null at the start of every message,
     * so a message that sets no path starts nothing.
     */
    private String murl = null;

    /**
     * The stream now playing. Its scheme prefix decides how playVideo stops it, what the
     * completion listener restarts, and what LEFT and RIGHT do in full screen.
     */
    private String url = null;
    
    /**
     * The id of the channel last focused or played. A selection event for this same id is ignored,
     * so redrawing the list does not restart anything.
     */
    private String url_id = null;

    /**
     * Posts SPEED_SHOW every 2 s. The TimerTask runs on the timer's own thread, so the view work
     * is routed through sHandler.
     */
    private Timer sTimer = null;
    
    /**
     * Posts BAR_SHOW every second so that the spinner follows the playing state.
     */
    private Timer bTimer = null;
    
    /**
     * pHandler and pRunnable auto-hide the full-screen overlay. They are kept so a new showing or
     * a switch to the mini window can cancel a pending hide.
     */
    private Handler pHandler = null;
    
    private Runnable pRunnable = null;
    
    private ScrollTextView scrollText = null;
    
    /**
     * One map per channel, in ValidateActivity.tv order, built once in onCreate. pageView shows it
     * unfiltered for category 0.
     */
    private ArrayList<HashMap<String, Object>> myDataList = null; 
    
    private Handler myPercentHandler = null;
    
    private Runnable myPercentRunnable = null;
    
    private Handler timeHandler = null;
    
    private Runnable timeRunnable = null;
    
    private boolean goback = false;
    
    private SeekBar mSeekbar = null;
    
    private TextView mTimenow = null;
    
    private TextView mTimetotal = null;
    
    private MGtimerplayer timerplayer = null;
    
    private Runnable timelayerRunnable = null;
    
    private LinearLayout timeLayout = null;
    
    private TextView myNumView = null;
    
    private LinearLayout myNumLayout = null;
    
    private TextView upDownView = null;
    
    private LinearLayout upDownLayout = null;
    
    /**
     * Fetches schedules that are missing from the cache in playPreview.
     */
    private Tvmao tvmaoer = null;
    
    /**
     * Set by RIGHT in the mini screen when focus moves toward the schedule list. LEFT then clears
     * it and moves focus back instead of changing the category.
     */
    private boolean inPreviewList = false;
    
    /**
     * preview_url and preview_id name the channel focused in the list. They can differ from url
     * and url_id, which name what is playing.
     */
    private String preview_url = null;
    
    private String preview_id = null;
    
    /**
     * The start time of the schedule entry last clicked. Clicking the same entry again toggles the
     * screen size instead of restarting playback.
     */
    private String preview_time = null;
    
    private boolean preview_playing = false;
    
    private int needrestartp2p = 0;
    
    /**
     * Builds every view and listener, restores the last played channel, then starts the timers.
     * The order matters: both lists and timerplayer must exist before playRecord runs, because it
     * selects a row and queues playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videomini);
        // The layout is inflated first and then the window is made full-screen, which hides the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        timerplayer = new MGtimerplayer();
        myVideoView = (VideoView)this.findViewById(R.id.videoView);
        myVideoView.setSurface(false);
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(url != null && url.startsWith("p2p://")) {
                    String[] arrs = url.split("/");
                    String[] opts = arrs[3].split("\\.");
                    ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), 0);
                    String path = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
                    System.out.println("#################### p2p reset path: " + path);
                    myVideoView.setVideoPath(path);
                    myVideoView.start();
                }
                else if(preview_url != null && preview_url.startsWith("gemini://")) {
                    System.out.println("#################### gemini reset path: " + preview_url);
                    timerplayer.gemini_player_replay(); 
                }
            }    
        });
        // The video view is not focusable, so D-pad focus stays on the lists and dispatchKeyEvent
        // sees every key.
        myVideoView.setFocusable(false);
        timerplayer.gemini_player_init(this, myVideoView, ValidateActivity.tv.getCpuID(), ValidateActivity.tv.GetMac());
        timeLayout = (LinearLayout)findViewById(R.id.timeLayout);
        tvmaoer = new Tvmao();
        mSeekbar = (SeekBar) findViewById(R.id.timeSeekBar);  
        mTimenow = (TextView) findViewById(R.id.timeNow);  
        mTimetotal = (TextView) findViewById(R.id.timeTotal);
        
        // The seek bar takes what is left of a 1120 px row after the two time labels.
        mSeekbar.getLayoutParams().width = 1120 - mTimenow.getWidth() - mTimetotal.getWidth();

        myVideoBar = (ProgressBar)this.findViewById(R.id.videoBar);
        
        scrollText = (ScrollTextView) findViewById(R.id.scrolltext);
        scrollText.setText("");
        scrollText.init(getWindowManager());
        myListLayout = (AbsoluteLayout)this.findViewById(R.id.linearLayout);
        Resources resources = this.getResources();
        Drawable drawable = resources.getDrawable(R.drawable.list_mini);
        myListLayout.setBackgroundDrawable(drawable);
        myNumView = (TextView)this.findViewById(R.id.numView);
        myNumLayout = (LinearLayout)this.findViewById(R.id.numLayout);
        upDownView = (TextView)this.findViewById(R.id.updownView);
        upDownLayout = (LinearLayout)this.findViewById(R.id.updownLayout);
        
        // One map per channel: a decoded icon bitmap, the title, a three-digit id and a badge
        // drawable.
        myDataList = new ArrayList<HashMap<String, Object>>(); 
        int size = ValidateActivity.tv.urlSize();
        for(int i = 0; i < size; i ++) {
            HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/icon/" + 
                    ValidateActivity.tv.imageGet(i)));
            map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
            // Ids are zero-padded to three digits, for example 7 becomes "007". Lookups such as
            // listRow compare them as integers.
            map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
            // The badge is chosen by source: "hd" gets the h drawable, "p" gets p, and anything
            // else gets s.
            if(ValidateActivity.tv.sourceGet(i).equals("hd")) {
                map.put("ItemView2", R.drawable.h);
            }
            else if(ValidateActivity.tv.sourceGet(i).equals("p")) {
                map.put("ItemView2", R.drawable.p);
            }
            else {
                map.put("ItemView2", R.drawable.s);
            }
            myDataList.add(map);
        }
        
        // A click goes through timeVideo, which toggles the size or switches channel. The id is
        // then saved so that playRecord resumes this channel on the next start.
        myListView = (MyListView2)this.findViewById(R.id.listView);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                HashMap<String, Object> map = (HashMap<String, Object>)myListView.getItemAtPosition(arg2);
                String id = (String)map.get("ItemId");
                timeVideo(id);
                saveRecord(id);
            }       
        });
        // Focusing a new row loads its URL into preview_url and its schedule into the schedule
        // list. In full screen, the row's id replaces any typed digits and the channel plays after
        // 1 s. In the mini screen it only clears goback.
        myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                HashMap<String, Object> map = (HashMap<String, Object>)myListView.getItemAtPosition(arg2);
                String id = (String)map.get("ItemId");
                // Repeated selection events for the row already recorded in url_id are ignored.
                if(id.equals(url_id)) {
                    System.out.println("====" + url_id + "====");
                }
                else {
                    url_id = id;
                    urlVideo(id);
                    playPreview(id);
                    if(videoScreenState == 1) {
                        myStrkeyCode.delete(0, myStrkeyCode.length());
                        myStrkeyCode.append(id);
                        videoFullScreenInfo(true, id);
                        myTimerHandler.removeCallbacks(TimerRunnable_PlayVideo_NoSelection);
                        myTimerHandler.postDelayed(TimerRunnable_PlayVideo_NoSelection, 1000);
                    }
                    else {
                        // Moving through the list cancels a pending exit, so BACK must be pressed
                        // twice without moving before the exit dialog appears.
                        goback = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
        });
        myListView.setFocusable(true);
        myListView.setTextFilterEnabled(true);
        
        // The full list (category 0) is shown first, matching type_index 0.
        pageView();
        
        pre_ListView = (MyListView2)this.findViewById(R.id.preview_listView);
        pre_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(preview_url == null || preview_url.startsWith("gemini://")) {
                    preview_playing = true;
                    HashMap<String, Object> map = (HashMap<String, Object>)pre_ListView.getItemAtPosition(arg2);
                    String preview_time_tmp = (String)map.get("PreviewTime");
                    if(preview_time_tmp != null && preview_time != null && preview_time_tmp.equals(preview_time)) {
                        setFullOrMiniScreen(preview_id);
                    }
                    else {
                        preview_time = preview_time_tmp;
                        System.out.println("id:" + preview_time);
                        if(timerplayer != null && preview_url != null) {
                            
                            // The key is getYMD()'s "year-month-day|" followed by the entry's
                            // "HH:MM". A result above 0 is the handle, and any other value means
                            // nothing is recorded for that time.
                            long ret = timerplayer.gemini_player_playback(
                                    getYMD() + preview_time_tmp, preview_url, preview_id);
                            System.out.println("====ret====" + ret + "====");
                            if(ret > 0 && preview_id != null) {
                                // The current stream is stopped without tearing down timerplayer,
                                // because timerplayer is needed for the playback that starts next.
                                stopVideoWithoutTimerPlayer();
                                timerplayer.gemini_player_playback_start(ret, preview_url, preview_id);
                                url = preview_url;
                                saveRecord(preview_id);
                            }
                            else {
                                // No recording for that time: only a toast is shown, and the
                                // current stream keeps playing.
                                mLayoutTimeShow();
                            }
                        }
                    }
                }
            }
        });
        videoInfoLayout = (AbsoluteLayout)this.findViewById(R.id.videoFullInfo);
        drawable = resources.getDrawable(R.drawable.info_mini);
        videoInfoLayout.setBackgroundDrawable(drawable);
        
        // Restores the last saved channel: it focuses the row, loads the schedule and queues
        // playback.
        playRecord();
        
        myStrkeyCode = new StringBuffer();
        myTimerHandler = new Handler();
        // The digit buffer is read and emptied before playing, so digits typed during playback
        // begin a new number.
        TimerRunnable_PlayVideo = new Runnable() { 
            public void run() {
                String id = myStrkeyCode.toString();
                myStrkeyCode.delete(0, myStrkeyCode.length());
                // The row is looked up in the list as shown, which may be one category.
                int row = listRow(id);
                if(row >= 0) {
                    myListView.setSelection(row);
                }
                playVideo(id);
                videoFullScreenInfo(true, id);
            }
        };

        TimerRunnable_PlayVideo_NoSelection = new Runnable() { 
            public void run() {
                String id = myStrkeyCode.toString();
                myStrkeyCode.delete(0, myStrkeyCode.length());
                playVideo(id);
                videoFullScreenInfo(true, id);
            }
        };
        
        // Hides the seek-bar row and drops its focus. It is re-posted on every LEFT or RIGHT, so
        // it fires 3 s after the last one.
        timelayerRunnable = new Runnable() { 
            public void run() {
                if(timeLayout.isShown()) {
                    timeLayout.setVisibility(View.GONE);
                    timeLayout.clearFocus();
                }
            }
        };
        
        // Starts at once and repeats every 2000 ms until onDestroy cancels the timer.
        sTimer = new Timer();
        sTimer.schedule(new TimerTask() {
            public void run() {
                sHandler.sendEmptyMessage(SPEED_SHOW);
            }
        }, 0, 2000);
        
        bTimer = new Timer();
        bTimer.schedule(new TimerTask() {
            public void run() {
                bHandler.sendEmptyMessage(BAR_SHOW);
            }
        }, 0, 1000);

        
        if(ValidateActivity.tv.scrollText != null) {
            // The banner goes across the top: x 0, y 20, 1280 by 100 px, speed 2.5, font size 25,
            // white.
            ScrollText(ValidateActivity.tv.scrollText, 0, 20, 1280, 100, 2.5f, 25, "FFFFFF");
        }

        myPercentRunnable = new Runnable() {  
            public void run() {
                TextView speed = (TextView)VideoMiniActivity.this.findViewById(R.id.textView7); 
                String[] arrs = url.split("/");
                String[] opts = arrs[3].split("\\.");
                String info = ValidateActivity.tv.sendHttpRequestpercent(opts[0]);
                if(info.length() > 0) {
                    // The +10 skips the nine characters of "flowbyte=" and the opening quote. end
                    // is the offset of the closing quote. For example, flowbyte="20480" gives
                    // value "20480".
                    int start = info.indexOf("flowbyte=") + 10;
                    int end = info.substring(start).indexOf("\"");
                    String value = info.substring(start, start + end);
                    int speed_v = 0;
                    if(value.length() > 0) {
                        // Parsing happens only when the value contains a digit. Otherwise speed_v
                        // stays 0 and the label reads "0kb/s".
                        if(value.indexOf("0") >= 0 || value.indexOf("1") >= 0 || 
                                value.indexOf("2") >= 0 || value.indexOf("3") >= 0 || 
                                value.indexOf("4") >= 0 || value.indexOf("5") >= 0 || 
                                value.indexOf("6") >= 0 || value.indexOf("7") >= 0 || 
                                value.indexOf("8") >= 0 || value.indexOf("9") >= 0 ) {
                            // Non-digits are stripped before parsing, and the result is divided by
                            // 1024. For example, 20480 becomes 20, shown as "20kb/s".
                            speed_v = Integer.parseInt(value.replaceAll("\\D+", "").replaceAll("\r", "").
                                    replaceAll("\n","").trim().toString(), 10) / 1024;
                        }
                    }
                    speed.setText(speed_v + "kb/s");
                }
            }
        };
        
        // The days-left count is read once, when the screen is created, with "0" when nothing is
        // stored.
        String leftdays = this.getSharedPreferences("myconfig123", Context.MODE_PRIVATE).
              getString("leftdays", "0");
        
        timeHandler = new Handler();  
        // Refreshes the clock labels, then re-posts itself every 60 s. onDestroy removes it.
        timeRunnable = new Runnable() {  
            public void run() {  
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                
                TextView t1 = (TextView)VideoMiniActivity.this.findViewById(R.id.textView8);
                TextView t2 = (TextView)VideoMiniActivity.this.findViewById(R.id.textView9);
                TextView t3 = (TextView)VideoMiniActivity.this.findViewById(R.id.textView10);
                TextView t4 = (TextView)VideoMiniActivity.this.findViewById(R.id.textView11);
                // Hours and minutes are zero-padded, for example 9:05 shows as "09:05". The date
                // in t2 is not padded.
                t1.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute)); 
                t2.setText(year + "/" + month + "/" + day);
                t4.setText(week(week));
                // The days-left line is written only for a count of 0 or more. For a negative
                // count, t3 keeps its previous text.
                if(Integer.parseInt(leftdays) >= 0) {
                    t3.setText(getString(R.string.player7_text) + 
                            leftdays + getString(R.string.day_text));
                }
                // Posting itself again keeps the clock running. The first run comes 1 s after
                // creation.
                timeHandler.postDelayed(this, 60 * 1000);  
            }  
        };
        timeHandler.postDelayed(timeRunnable, 1000);
    }
    
    /**
     * Maps Calendar.DAY_OF_WEEK (1 is Sunday through 7 is Saturday) to a localized name. Any other
     * value returns null.
     */
    private String week(int id) {
        String s = null;
        switch(id) {
            case 1:
                s = getString(R.string.sunday);
                break;
            case 2:
                s = getString(R.string.monday);
                break;
            case 3:
                s = getString(R.string.tuesday);
                break;
            case 4:
                s = getString(R.string.wednesday);
                break;
            case 5:
                s = getString(R.string.thursday);
                break;
            case 6:
                s = getString(R.string.friday);
                break;
            case 7:
                s = getString(R.string.saturday);
                break;
        }
        return s;
    }
    /**
     * Shows every channel under the title of category 0.
     */
    private void pageView() {
        TextView t = (TextView) findViewById(R.id.textView_list_title);
        t.setText(ValidateActivity.tv.typeNameGet(0));
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
        for(int i = 0; i < myDataList.size(); i ++) {
            if(i <= myDataList.size() - 1) {
                list.add(myDataList.get(i));
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(VideoMiniActivity.this, 
                list, R.layout.listitemin, 
                new String[] {"ItemView", "ItemId", "ItemTitle", "ItemView2"}, 
                new int[] {R.id.ItemView, R.id.ItemId, R.id.ItemTitle, R.id.ItemView2});
        myListView.setAdapter(adapter);
        // The binder handles only Bitmap values in ImageViews, the decoded icons. Returning false
        // lets SimpleAdapter bind the text fields and the badge resource id itself.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {    
            public boolean setViewValue(View arg0, Object arg1, String arg2) {    
                if((arg0 instanceof ImageView) & (arg1 instanceof Bitmap)) {    
                    ImageView i = (ImageView) arg0;    
                    Bitmap bm = (Bitmap) arg1;    
                    i.setImageBitmap(bm);    
                    return true;    
                }    
                return false;    
            }    
        });
    }
    
    //获取当前预览节目
    private String previewCurrent(String preview) {
        if(preview != null && !preview.equals("")) {
            Calendar calendar = Calendar.getInstance();
            int nhour = calendar.get(Calendar.HOUR_OF_DAY);
            int nminute = calendar.get(Calendar.MINUTE);
            String[] previews = preview.split("\\|");
            if(previews.length > 0) {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
                int index = -1;
                for(int ii = 0; ii < previews.length; ii ++) {
                    String[] items = previews[ii].split("#");
                    if(items.length >= 2) {
                            String[] times = items[0].split(":");
                            if(times.length >= 2) {
                                int hour = Integer.parseInt(times[0]);
                                int minute = Integer.parseInt(times[1]);
                                if(hour < nhour) {
                                    index ++;
                                }
                                else if(hour == nhour && minute <= nminute) {
                                    index ++;
                                }
                            } 
                    }
                }
                if(index >= 0) {
                    return previews[index];
                }
            }
        }
        return null;       
    }
    
    //获取下一个预览节目
    private String previewNext(String preview) {
        if(preview != null && !preview.equals("")) {
            Calendar calendar = Calendar.getInstance();
            int nhour = calendar.get(Calendar.HOUR_OF_DAY);
            int nminute = calendar.get(Calendar.MINUTE);
            String[] previews = preview.split("\\|");
            if(previews.length > 0) {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
                int index = -1;
                for(int ii = 0; ii < previews.length; ii ++) {
                    String[] items = previews[ii].split("#");
                    if(items.length >= 2) {
                            String[] times = items[0].split(":");
                            if(times.length >= 2) {
                                int hour = Integer.parseInt(times[0]);
                                int minute = Integer.parseInt(times[1]);
                                if(hour < nhour) {
                                    index ++;
                                }
                                else if(hour == nhour && minute <= nminute) {
                                    index ++;
                                }
                            } 
                    }
                }
                if((index + 1) < previews.length) {
                    return previews[index + 1];
                }
            }
        }
        return null;       
    }
    
    /**
     * Uses the cached schedule unless the channel has a Tvmao id and the cached text fails
     * tvmaoGetRight. In that case it fetches today's schedule, and a fetched text that passes is
     * cached and also sent back to the server.
     */
    private void playPreview(String id) {
        int mid = Integer.parseInt(id);
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String preview_tmp = ValidateActivity.tv.getVideoIntroduction(mid);
        String previewID = ValidateActivity.tv.getIntroductionID(mid);
        if(tvmaoer.isTvmaoID(previewID) && !tvmaoer.tvmaoGetRight(preview_tmp)) {
            preview_tmp = tvmaoer.getPreview(previewID, tvmaoer.week(week));
            if(tvmaoer.tvmaoGetRight(preview_tmp)) {
                ValidateActivity.tv.setVideoIntroduction(mid, preview_tmp);
                tvmaoer.setPreviewToServer(id, preview_tmp);
            }
        }
        String preview = preview_tmp;
        previewView(preview);
    }
    
    //节目预览
    private void previewView(String preview) {
        if(preview != null && !preview.equals("") && preview.length() > 5) {
            Calendar calendar = Calendar.getInstance();
            int nhour = calendar.get(Calendar.HOUR_OF_DAY);
            int nminute = calendar.get(Calendar.MINUTE);
            // Texts of five characters or fewer count as no schedule.
            String[] previews = preview.split("\\|");
            if(previews.length > 0) {
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
                int index = -1;
                for(int ii = 0; ii < previews.length; ii ++) {
                    String[] items = previews[ii].split("#");
                    HashMap<String, Object> map = new HashMap<String, Object>(); 
                    if(items.length >= 2) {
                            String[] times = items[0].split(":");
                            if(times.length >= 2) {
                                int hour = Integer.parseInt(times[0]);
                                int minute = Integer.parseInt(times[1]);
                                // Uses the same started rule as previewCurrent, so index ends on
                                // the last started entry. In the 13:10 example it is 1.
                                if(hour < nhour || (hour == nhour && minute <= nminute)) {
                                    if(preview_url != null && preview_url.startsWith("gemini://")) {
                                        map.put("PreviewImage", R.drawable.ctrlplay);
                                    }
                                    index ++;
                                }
                                map.put("PreviewTime", items[0]);
                                map.put("PreviewText", items[1]);
                                list.add(map);
                            }
                            else {
                                // One entry whose time has no ":" makes the whole list empty
                                // rather than partly shown.
                                previewClear();
                                return;
                            }
                    }
                }
                // The adapter is told the current entry's time through setCurrentTime, and the
                // list scrolls to that row.
                MySimpleAdapter2 adapter = new MySimpleAdapter2(VideoMiniActivity.this, 
                        list, R.layout.pre_min_listitem, 
                        new String[] {"PreviewTime", "PreviewText", "PreviewImage"}, 
                        new int[] {R.id.PreviewTime, R.id.PreviewText, R.id.PreviewImage});
                // The current programme is marked once some entry has started. Before the day's
                // first entry, the list shows the day with none marked.
                if(index < previews.length && index >= 0) {
                    String[] items = previews[index].split("#");
                    if(items.length >= 2) {
                        adapter.setCurrentTime(items[0]);
                    }
                    pre_ListView.setAdapter(adapter);
                    pre_ListView.setSelection(index);
                }
                else {
                    pre_ListView.setAdapter(adapter);
                }
            }
            else {
                previewClear();
            }
        }
        else {
            previewClear();
        }
    }
    
    /**
     * Replaces the schedule adapter with an empty one, which clears the list.
     */
    private void previewClear() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
        list.clear();
        MySimpleAdapter adapter = new MySimpleAdapter(VideoMiniActivity.this, 
                list, R.layout.pre_listitem, 
                new String[] {"PreviewTime", "PreviewText"}, 
                new int[] {R.id.PreviewTime, R.id.PreviewText});
        pre_ListView.setAdapter(adapter);
    }
    
    //页面切换
    private void pageViewType(int type) {
        if(type != 0) {
            TextView t = (TextView) findViewById(R.id.textView_list_title);
            t.setText(ValidateActivity.tv.typeNameGet(type));
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
            final int size = ValidateActivity.tv.urlSize();
            for(int i = 0; i < size; i ++) {
                if(ValidateActivity.tv.typeGet(i).indexOf(ValidateActivity.tv.typeIdGet(type)) >= 0) {
                    HashMap<String, Object> map = new HashMap<String, Object>();  
                    map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/icon/" + 
                            ValidateActivity.tv.imageGet(i)));
                    map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
                    map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
                    if(ValidateActivity.tv.sourceGet(i).equals("hd")) {
                        map.put("ItemView2", R.drawable.h);
                    }
                    else if(ValidateActivity.tv.sourceGet(i).equals("p")) {
                        map.put("ItemView2", R.drawable.p);
                    }
                    else {
                        map.put("ItemView2", R.drawable.s);
                    }
                    list.add(map);
                }
            }
            SimpleAdapter adapter = new SimpleAdapter(VideoMiniActivity.this, 
                    list, R.layout.listitemin, 
                    new String[] {"ItemView", "ItemId", "ItemTitle", "ItemView2"}, 
                    new int[] {R.id.ItemView, R.id.ItemId, R.id.ItemTitle, R.id.ItemView2});
            myListView.setAdapter(adapter);
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {    
                public boolean setViewValue(View arg0, Object arg1, String arg2) {    
                    if((arg0 instanceof ImageView) & (arg1 instanceof Bitmap)) {    
                        ImageView i = (ImageView) arg0;    
                        Bitmap bm = (Bitmap) arg1;    
                        i.setImageBitmap(bm);    
                        return true;    
                    }    
                    return false;    
                }
            });    
        }
        else {
            pageView();
        }
    }
    
    /**
     * Runs the same steps as TimerRunnable_PlayVideo, without a delay.
     */
    private void fullScreenPlay() {
        String id = myStrkeyCode.toString();
        myStrkeyCode.delete(0, myStrkeyCode.length());
        int row = listRow(id);
        if(row >= 0) {
            myListView.setSelection(row);
        }
        playVideo(id);
        videoFullScreenInfo(true, id);
    }
    
    /**
     * In full screen a click only returns to the mini window. In the mini window, the clicked
     * channel's URL is passed through j2 and compared with url to decide between resizing and
     * switching.
     */
    private void timeVideo(String id) {
        if(videoScreenState == 1) {
            videoMiniScreen();
            videoScreenState = 0;
        }
        else {
            int mid = Integer.parseInt(id);
            String new_url = null;
            if(ValidateActivity.tv.getVideoUrl(mid) != null) {
                new_url = ValidateActivity.tv.j2(
                ValidateActivity.tv.getVideoUrl(mid));
            }
            // Same channel already playing (and not a timeshift preview): just toggle the screen size
            if(url != null && url.equals(new_url) && (!preview_playing || !url.startsWith("gemini://"))) {
                if(videoScreenState == 0) {
                    videoFullScreen(id);
                    videoScreenState = 1;
                }
                else if(videoScreenState == 1) {
                    videoMiniScreen();
                    videoScreenState = 0;
                }
            }
            else {
                System.out.println("#################### new_url id: " + id + "##################");
                preview_playing = false;
                preview_time = null;
                // Stops the old stream at once, so the mini window goes quiet during the 200 ms
                // before the new channel starts.
                if(myVideoView != null && myVideoView.isPlaying()) {
                    myVideoView.stopPlayback();
                    myVideoView.pause();
                }
                // Cancels a start still pending from an earlier click.
                if(pTimer != null) {
                    pTimer.cancel();
                    pTimer = null;
                }
                // Daemon timer. The long period never applies because the task cancels its own
                // timer (not a newer one in pTimer) after the first run.
                final Timer timer = new Timer(true);
                pTimer = timer;
                pTimerTask = new TimerTask() {
                    public void run() {
                        Message message = new Message();
                        message.what = PLAY_VIDEO;
                        Bundle bundle = new Bundle();
                        bundle.putString("id", id);
                        message.setData(bundle);
                        playHandler.sendMessage(message);
                        timer.cancel();
                    }
                };
                // The first run comes after 200 ms, and playHandler then calls playVideo on the
                // main thread.
                pTimer.schedule(pTimerTask, 200, 100000);
            }
        }
    }
    
    /**
     * Stops the stream in url the way its scheme needs, then starts the channel with this id. The
     * start goes through a worker thread that posts to rHandler. A worker still loading with no
     * port is told to exit first.
     */
    public void playVideo(String id) {
        if(gplayer_thread_started && gplayer_port < 0) {
            ValidateActivity.tv.mediaplayerexit();
        }
        //停止原先流信息
        if(url != null) {
            if(url.startsWith("p2p://")) {
                String new_url = ValidateActivity.tv.getVideoUrl(Integer.parseInt(id));
                if(new_url == null || !ValidateActivity.tv.j2(new_url).startsWith("p2p://")) {
                    System.out.println("####################stop p2p:" + url + "####################");
                    String[] arrs = url.split("/");
                    String[] opts = arrs[3].split("\\.");
                    ValidateActivity.tv.sendHttpRequestStop(opts[0]);
                    needrestartp2p = 1;
                }
                else {
                    needrestartp2p = 0;
                }
            }
            else if(url.startsWith("http://") || 
                    url.startsWith("rtsp://")) {
                if(myVideoView != null && myVideoView.isPlaying()) {
                    myVideoView.stopPlayback();
                    myVideoView.pause();
                }
            }
            else if(url.startsWith("rtmp://") || 
                    url.startsWith("udp://") || 
                    url.startsWith("mms://")) {
                if(!gplayer_thread_started && gplayer_port > 0) {
                    ValidateActivity.tv.mediaplayerunload();
                }
                if(myVideoView != null) {
                    myVideoView.stopPlayback();
                    myVideoView.pause();
                }
            }
            else if(url.startsWith("gemini://")) {
                myVideoView.pause();
                timerplayer.gemini_player_exit();
            }
            
        }
        // A channel with no URL keeps the old url and shows a toast instead of starting anything.
        int mid = Integer.parseInt(id);
        if(ValidateActivity.tv.getVideoUrl(mid) != null) {
            // The field url now names the new stream. The worker threads below take a copy of it,
            // so a later switch does not change what they start.
            url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid));
            final String newurl = url;
            url_id = id;
            String password_tmp = null;
            // The password is kept only when one exists, and is passed through j2 like the URL. A
            // null password makes rHandler use s0 instead of s1.
            if(ValidateActivity.tv.getVideoPassword(mid) != null) {
                password_tmp = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoPassword(mid));
            }
            final String password = password_tmp;
            final String urlid = id;
            if(url != null) {
                if(url.startsWith("p2p://")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();  
                            Bundle data = new Bundle();  
                            data.putInt("needrestart", needrestartp2p);
                            data.putString("url", newurl);  
                            data.putString("password", password);  
                            msg.setData(data);
                            msg.what = M_PLAY; 
                            if (rHandler.hasMessages(M_PLAY))   
                            {   
                                rHandler.removeMessages(M_PLAY);   
                            }   
                            rHandler.sendMessage(msg); 
                        }
                    }).start();
                }
                else if(url.startsWith("http://") || 
                        url.startsWith("rtsp://")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();  
                            Bundle data = new Bundle();
                            data.putString("url", newurl);
                            msg.setData(data);  
                            msg.what = M_ERROR; 
                            if (rHandler.hasMessages(M_ERROR))   
                            {   
                                rHandler.removeMessages(M_ERROR);   
                            }   
                            rHandler.sendMessage(msg); 
                        }
                    }).start();
                }
                else if(url.startsWith("rtmp://") || 
                        url.startsWith("udp://") || 
                        url.startsWith("mms://")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(gplayer_thread_started && gplayer_port < 0) {
                                synchronized(VideoMiniActivity.this) {
                                    if(gplayer_exiting) {
                                        return;
                                    }
                                    gplayer_exiting = true;
                                }
                                ValidateActivity.tv.mediaplayerunload();
                                ValidateActivity.tv.sleep(2000);
                                if(gplayer_thread_started && gplayer_port < 0) {
                                    ValidateActivity.tv.mediaplayerexit();
                                    for(int ii = 0; ii < 10; ii ++) {
                                        ValidateActivity.tv.sleep(1000);
                                        if(!gplayer_thread_started) {
                                            gplayer_exiting = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            else if(!gplayer_thread_started && gplayer_port > 0) {
                                ValidateActivity.tv.mediaplayerunload();
                                ValidateActivity.tv.sleep(1000);
                            }
                            else if(gplayer_thread_started) {
                                return;
                            }
                            gplayer_exiting = false;
                            gplayer_thread_started = true;
                            // The -1 makes the load in progress visible to other workers until
                            // mediaplayerload returns.
                            gplayer_port = - 1;
                            gplayer_port = ValidateActivity.tv.mediaplayerload(newurl, 1);
                            System.out.println("#################### port: " + gplayer_port + "##################");
                            // A negative port means the load failed. The flag is cleared and
                            // NO_PLAY_TIME shows a toast without starting the view.
                            if(gplayer_port < 0) {
                                gplayer_thread_started = false;
                                Message msg2 = new Message();  
                                msg2.what = NO_PLAY_TIME; 
                                rHandler.sendMessage(msg2);
                            }
                            else {
                                createPlaylist("video.ts", gplayer_port);
                                String murl = getFilesDir() + "/playlist.m3u8";
                                Message msg = new Message();  
                                Bundle data = new Bundle();  
                                if(ValidateActivity.tv.getCpuName().equals("AML8726") || 
                                        newurl.startsWith("mms://") || 
                                        newurl.startsWith("udp://")) {
                                    data.putString("url", murl);
                                }
                                else if(ValidateActivity.tv.getCpuName().equals("HI3716M") && !newurl.startsWith("rtmp://")) {
                                    data.putString("url", murl);
                                }
                                else {
                                    data.putString("url", "http://127.0.0.1:8084/video.ts");
                                }
                                msg.setData(data);  
                                msg.what = G_PLAY; 
                                
                                if (rHandler.hasMessages(G_PLAY))   
                                {   
                                    rHandler.removeMessages(G_PLAY);   
                                }   
                                rHandler.sendMessage(msg); 
                                // The flag is cleared only after the message is queued. The next
                                // switch then sees a port above 0 and unloads this stream first.
                                gplayer_thread_started = false;
                            }
                        }
                    }).start();
                }
                else if(url.startsWith("gemini://")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();  
                            Bundle data = new Bundle();
                            data.putString("url", newurl);
                            data.putString("urlid", urlid);
                            msg.setData(data);  
                            msg.what = G_EXIT; 
                            if (rHandler.hasMessages(G_EXIT))   
                            {   
                                rHandler.removeMessages(G_EXIT);   
                            }   
                            rHandler.sendMessage(msg); 
                        }
                    }).start();
                }
            }
        }
        else {
            Toast.makeText(VideoMiniActivity.this, getString(R.string.player14_text), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Places the scrolling banner in the absolute layout, applies the text style, and starts it
     * scrolling. init is called again after the size and text are set.
     */
    private void ScrollText(String str, int x, int y, int w, int h, float speed, int fontsize, String color) {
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
    
    /**
     * Shows the playing channel's name and icon in the mini-screen header. Only playHandler calls
     * it, after each delayed start.
     */
    private void iconMiniScreen(String id) {
        TextView nameText = (TextView)this.findViewById(R.id.currentView);
        ImageView imageView = (ImageView)this.findViewById(R.id.iconView);
        int mid = Integer.parseInt(id);
        String name = ValidateActivity.tv.getVideoName(mid);
        String image = ValidateActivity.tv.getVideoImage(mid);
        nameText.setText(name);
        imageView.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/icon/" + 
                image));
    }
    
    /**
     * Expands the video to the whole 1280x720 screen and shows the overlay for id.
     */
    private void videoFullScreen(String id) {
        myVideoView.setSurface(true);
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoView.getLayoutParams(); 
        lp.x = 0;
        lp.y = 0;
        lp.width = 1280;  
        lp.height = 720;  
        myVideoView.setLayoutParams(lp);
        myListView.setFocusable(true);
        videoFullScreenInfo(true, id);
        videoFullScreenBar();
    }
    
    private void videoMiniScreen() {
        myVideoView.setSurface(true);
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoView.getLayoutParams(); 
        // The mini window is 640x295 at (418,112).
        lp.x = 418;
        lp.y = 112;
        lp.width = 640;  
        lp.height = 295;  
        myVideoView.setLayoutParams(lp);
        myListView.setFocusable(true);
        videoFullScreenInfo(false, null);
        videoMiniScreenBar();
    }
    
    /**
     * The 50 px spinner is centred on the full screen: 615+25 is 640 and 335+25 is 360.
     */
    private void videoFullScreenBar() {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoBar.getLayoutParams(); 
        lp.x = 615;
        lp.y = 335;
        lp.width = 50;  
        lp.height = 50;  
        myVideoBar.setLayoutParams(lp);
    }
    
    /**
     * The spinner is centred horizontally on the mini window: 713+25 and 418+320 both give 738.
     */
    private void videoMiniScreenBar() {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoBar.getLayoutParams(); 
        lp.x = 713;
        lp.y = 215;
        lp.width = 50;  
        lp.height = 50;  
        myVideoBar.setLayoutParams(lp);
    }
    
    /**
     * With true, fills and shows the overlay for id: name, icon, neighbouring channels, current
     * and next schedule entries, and source. With false, hides it and cancels the pending hide.
     */
    private void videoFullScreenInfo(boolean isshow, String id) {
        if(isshow) {
            int mid = Integer.parseInt(id);
            String name = ValidateActivity.tv.getVideoName(mid);
            String image = ValidateActivity.tv.getVideoImage(mid);
            TextView nameText = (TextView)this.findViewById(R.id.textView1);
            ImageView imageView = (ImageView)this.findViewById(R.id.imageView1);
            nameText.setText(name);
            imageView.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/icon/" + 
                    image));
            int size = ValidateActivity.tv.urlSize();
            TextView beforeText = (TextView)this.findViewById(R.id.textView2);
            TextView nextText = (TextView)this.findViewById(R.id.textView3);
            TextView previewText = (TextView)this.findViewById(R.id.textView4);
            TextView previewNextText = (TextView)this.findViewById(R.id.textView5);
            TextView speed = (TextView)this.findViewById(R.id.textView7); 
            beforeText.setText("");
            nextText.setText("");
            previewText.setText("");
            previewNextText.setText("");
            speed.setText("0kb/s"); 
            
            String t = getString(R.string.player9_text);
            t += ValidateActivity.tv.getVideoNameForward(mid);
            beforeText.setText(t);
            t = getString(R.string.player10_text);
            t += ValidateActivity.tv.getVideoNameNext(mid);
            nextText.setText(t);
            String preview_current = previewCurrent(ValidateActivity.tv.getVideoIntroduction(mid));
            if(preview_current != null) {
                // The schedule entry is split on "#" into time and title, which are shown after
                // the label text.
                String[] items = preview_current.split("#");
                previewText.setText(getString(R.string.player3_text) + items[0] + " " + items[1]);
            }
            String preview_next = previewNext(ValidateActivity.tv.getVideoIntroduction(mid));
            if(preview_next != null) {
                String[] items = preview_next.split("#");
                previewNextText.setText(getString(R.string.player4_text) + items[0] + " " + items[1]);
            }
            String source = ValidateActivity.tv.sourceGet(ValidateActivity.tv.getVideoNum(mid));
            TextView st = (TextView)this.findViewById(R.id.textView6); 
            st.setText(source.toUpperCase());
            if(!videoInfoLayout.isShown()) {
                videoInfoLayout.setVisibility(View.VISIBLE);
            }
            
            // The overlay hides 6 s after showing if video is playing. Otherwise it checks again
            // every 3 s. A hide left from an earlier showing is dropped first.
            if(pHandler != null && pRunnable != null) {
                pHandler.removeCallbacks(pRunnable);
            }
            pHandler = new Handler();  
            pRunnable = new Runnable() {  
                public void run() {  
                    if(myVideoView.isPlaying()) {
                        videoInfoLayout.setVisibility(View.GONE);
                    }
                    else {
                        pHandler.postDelayed(this, 3000);
                    }
                }  
            };
            pHandler.postDelayed(pRunnable, 6000);
        }
        else {
            if(videoInfoLayout != null) {
                videoInfoLayout.setVisibility(View.GONE);
            }
            if(pHandler != null && pRunnable != null) {
                pHandler.removeCallbacks(pRunnable);
            }
        }
    }
    
    /**
     * Returns "year-month-day|" without zero padding and with the month counted from 1. A schedule
     * time is appended to it to form the timeshift key.
     */
    private String getYMD() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + day + "|";
    }

    private void mLayoutGone() {
        myListLayout.setVisibility(View.GONE);
        myListLayout.clearFocus();
    }
    
    
    /**
     * Pauses the view and unloads mediaplayerload's stream, but leaves timerplayer running so a
     * schedule entry can start next.
     */
    private void stopVideoWithoutTimerPlayer() {
        if(myVideoView != null) {
            myVideoView.pause();
        }
        ValidateActivity.tv.mediaplayerunload();
    }
    
    private void mLayoutTimeShow() {
        Toast.makeText(VideoMiniActivity.this, getString(R.string.novidetip), Toast.LENGTH_SHORT).show();
    }
    
    private void saveRecord(String id) {
        // commit writes the id synchronously, so it is kept even if the app is killed right after.
        // getRecord and playRecord read the same "record_id" key.
        SharedPreferences.Editor editor = this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("record_id", id); 
        editor.commit();
    }
    
    /**
     * Returns "0" when nothing has been saved yet.
     */
    private String getRecord() {
        SharedPreferences sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sp.getString("record_id", "0");
        return id;
    }
    
    /**
     * preview_url and preview_id change only when the channel has a URL. Otherwise the previous
     * channel's values stay.
     */
    private void urlVideo(String id) {
        int mid = Integer.parseInt(id);
        if(ValidateActivity.tv.getVideoUrl(mid) != null) {
            preview_url = ValidateActivity.tv.j2(
                    ValidateActivity.tv.getVideoUrl(mid));
            preview_id = id;
        }
        System.out.println("preview_url:" + preview_url + " preview_id:" + preview_id);
    }
    
    /**
     * Focuses the list and selects id's row when the current category contains it. Otherwise only
     * focus moves.
     */
    private void recoveryFocus(String id) {
        myListView.requestFocus();
        int row = listRow(id);
        if(row >= 0) {
            myListView.setSelection(row);
        }
    }
    
    /**
     * The row of channel id in the list as shown, which may be one category; -1 when the channel
     * is not in it.
     */
    private int listRow(String id) {
        for(int i = 0; i < myListView.getCount(); i ++) {
            HashMap<String, Object> map = (HashMap<String, Object>)myListView.getItemAtPosition(i);
            if(Integer.parseInt((String)map.get("ItemId")) == Integer.parseInt(id)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Toggles between full screen and the mini window and keeps videoScreenState matching.
     */
    private void setFullOrMiniScreen(String id) {
        if(videoScreenState == 0) {
            videoFullScreen(id);
            videoScreenState = 1;
        }
        else if(videoScreenState == 1) {
            videoMiniScreen();
            videoScreenState = 0;
        }
    }
    
    /**
     * The saved id, or "0" when none, is focused and its schedule loaded. timeVideo then queues
     * playback, because the screen starts in the mini window with no url.
     */
    private void playRecord() {
        SharedPreferences sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sp.getString("record_id", "0");
        recoveryFocus(id);
        playPreview(id);
        timeVideo(id);
    }
    
    /**
     * Ranges are measured from gemini_player_mMin. For example, min 1000, max 4600 and offset 2800
     * give a range of 3600 and progress 1800, half way. When the play time passes the total, the
     * total label shows the play time, so the current time is never later than the total.
     */
    private void setTimeLayout() {
        mSeekbar.setMax((int)(timerplayer.gemini_player_mMax() - timerplayer.gemini_player_mMin()));
        mSeekbar.setProgress((int)(timerplayer.gemini_player_mIndexOffset() - timerplayer.gemini_player_mMin()));
        mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mSec()));
        mTimenow.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));
        if(timerplayer.gemini_player_mIndexTime() > timerplayer.gemini_player_mSec()) {
            mTimetotal.setText(timerplayer.sec2YMDHMS(timerplayer.gemini_player_mIndexTime()));
        }
    }
    
    // Writes a single-entry HLS playlist pointing at the local stream server
    public void createPlaylist(String id, int port) {
        FileOutputStream outStream;
        try {
            outStream = openFileOutput("playlist.m3u8", 1);
            String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:" + Integer.toString(port) + 
                    "/" + id + "\n#EXT-X-ENDLIST\n";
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
       
    }
    
    /**
     * Handles only key-down events. Digits pick a channel in full screen, BACK handles exit, and
     * LEFT and RIGHT seek, change volume or change category depending on the mode. Key-up events
     * and other keys go to the default dispatch.
     */
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {   
        if (event.getAction() == KeyEvent.ACTION_DOWN) {   
            final int keyCode = event.getKeyCode();
            // Digits are ignored in the mini window. In full screen, each digit restarts the 2 s
            // wait.
            if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if(videoScreenState != 1) {
                    return true;
                }
                myTimerHandler.removeCallbacks(TimerRunnable_PlayVideo);
                myTimerHandler.postDelayed(TimerRunnable_PlayVideo, 2000);
                // The digit is appended and the whole buffer parsed. For example, "0", "0", "7"
                // gives "007", which parses to 7.
                int keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());
                if(toast != null) {
                     toast.cancel();
                }
                // An unknown number cancels the pending playback and empties the buffer, so the
                // next digit starts a fresh number.
                if(ValidateActivity.tv.existVideoId(keyCodeAdd) && keyCodeAdd >= 0) {
                    toast = Toast.makeText(this, getString(R.string.player6_text).
                            toString() + myStrkeyCode, Toast.LENGTH_SHORT);
                }
                else {
                    toast = Toast.makeText(this, getString(R.string.player5_text), 
                            Toast.LENGTH_SHORT);
                    myTimerHandler.removeCallbacks(TimerRunnable_PlayVideo);
                    myStrkeyCode.delete(0, myStrkeyCode.length());
                }
                toast.show();
                return true;
            }
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:  
                    String id = null;
                    // The dialog appears in full screen, or in the mini window once goback is set.
                    // Confirming releases both players before finishing.
                    if(goback || videoScreenState == 1) {
                        new AlertDialog.Builder(this)    
                        .setTitle(getString(R.string.live_exit))  
                        .setIcon(android.R.drawable.ic_dialog_info)    
                        .setPositiveButton(getString(R.string.tip_true),      
                                    new DialogInterface.OnClickListener() {    
                                        public void onClick(DialogInterface dialog, int which) {
                                            timerplayer.gemini_player_uninit();
                                            ValidateActivity.tv.mediaplayerunload();
                                            finish();  
                                        }    
                                    })    
                        .setNegativeButton(getString(R.string.cancel), null)    
                        .show();
                    }
                    else {
                        // The first BACK in the mini window jumps to the saved channel's row. 800
                        // ms later it arms goback, so the next BACK opens the dialog unless the
                        // selection moves.
                        id = getRecord();
                        recoveryFocus(id);
                        new Handler().postDelayed(new Runnable() {    
                            public void run() {    
                                goback = true;
                            }    
                        }, 800);
                        Toast.makeText(VideoMiniActivity.this, getString(R.string.player12_text), Toast.LENGTH_SHORT).show();
                        return true;
                    } 
                    // The exit dialog answers BACK, so its release does not close the screen
                    // behind it.
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(videoScreenState == 1) {
                        if(url.startsWith("gemini://")) {
                            myTimerHandler.removeCallbacks(timelayerRunnable);
                            myTimerHandler.postDelayed(timelayerRunnable, 3000);
                            if(timeLayout.isShown()) {
                                timerplayer.gemini_player_rewind();
                            }
                            else {
                                timeLayout.setVisibility(View.VISIBLE);   
                            }
                            setTimeLayout();
                            return true;
                        }
                        else {
                            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                            int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC); 
                            // Volume goes down one step and is clamped at 0.
                            current -= 1;
                            if(current < 0) {
                                current = 0;
                            }
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, current, 
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                    else {
                        if(!inPreviewList) {
                            // The previous category is chosen, wrapping from 0 to typeSize()-1,
                            // and the row of channel 001 is focused when that category contains
                            // it.
                            int type_max = ValidateActivity.tv.typeSize();
                            if(type_index > 0) {
                                type_index --;
                            }
                            else {
                                type_index = type_max - 1;
                            }
                            pageViewType(type_index);
                            recoveryFocus("001");
                            return true;
                        }
                        // In the schedule list, LEFT clears the flag and lets the default focus
                        // handling move back toward the channel list.
                        inPreviewList = false;
                        return super.dispatchKeyEvent(event);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(videoScreenState == 1) {
                        if(url.startsWith("gemini://")) {
                            myTimerHandler.removeCallbacks(timelayerRunnable);
                            myTimerHandler.postDelayed(timelayerRunnable, 3000);
                            if(timeLayout.isShown()) {
                                timerplayer.gemini_player_forward();
                            }
                            else {
                                timeLayout.setVisibility(View.VISIBLE);
                            }
                            setTimeLayout();
                            return true;
                        }
                        else {
                            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
                            int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC); 
                            // Volume goes up one step and is clamped at the stream maximum.
                            current += 1;
                            if(current > max) {
                                current = max;
                            }
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, current, 
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                    else {
                        // In the mini window, RIGHT marks that focus is moving into the schedule
                        // list and lets the default handling move it.
                        inPreviewList = true;
                        return super.dispatchKeyEvent(event);
                    }
                    return true;
            }
        }  
        return super.dispatchKeyEvent(event);   
    } 
    
    /**
     * Runs on the main thread the start that timeVideo's timer queued, then updates the mini
     * header.
     */
    private Handler playHandler = new Handler(){
        public void handleMessage (Message msg) {
            switch(msg.what) {  
                case PLAY_VIDEO:
                    String id = msg.getData().getString("id");
                    playVideo(id);
                    iconMiniScreen(id);
                    break; 
             } 
        }
    };
    
    /**
     * Shows the spinner whenever the video view is not playing. bTimer drives it once a second.
     */
    private Handler bHandler = new Handler(){
        public void handleMessage (Message msg) {
            switch(msg.what) {  
                case BAR_SHOW:
                    if(myVideoView.isPlaying()) {
                        myVideoBar.setVisibility(View.GONE);
                    }
                    else {
                        myVideoBar.setVisibility(View.VISIBLE);
                    }
                    break; 
             } 
        }
    };
    
    private Handler sHandler = new Handler(){
        public void handleMessage (Message msg) {
            switch(msg.what) {  
                case SPEED_SHOW:
                    if(url != null && url.startsWith("p2p://") && videoInfoLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myPercentRunnable);
                        myTimerHandler.postDelayed(myPercentRunnable, 0);
                    }
                    break; 
            } 
        }
    };
    
    /**
     * The item ids 0 to 3 match the cases in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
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
        return true;
    }
    
    private void setupActivity() {
        Intent intent = new Intent();
        intent.setClass(VideoMiniActivity.this, SetupActivity.class);
        this.startActivity(intent);
    }
    
    /**
     * Opens the system wireless settings screen.
     */
    private void networkActivity() {
        this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));  
    }
    
    private void updateActivity() {
        Intent intent = new Intent();
        intent.setClass(VideoMiniActivity.this, UpdateActivity.class);
        this.startActivity(intent);
    }
    
    private void aboutActivity() {
        Intent intent = new Intent();
        intent.setClass(VideoMiniActivity.this, AboutActivity.class);
        this.startActivity(intent);
    }
    
    /**
     * Picks the path for the VideoView from the message, then pauses the view, sets the path and
     * starts it. Cases that leave murl null, such as NO_PLAY_TIME, start nothing, and G_EXIT
     * returns before the view is touched.
     */
    private Handler rHandler = new Handler() {
        public void handleMessage(Message msg) {
            murl = null;
            switch (msg.what) {
            case 89:
            case M_PLAY:
                String url = msg.getData().getString("url");
                String password = msg.getData().getString("password");
                int needrestart = msg.getData().getInt("needrestart");
                // The URL splits as in the completion listener: arrs[2] is the host, and opts
                // holds the stream name and extension.
                String[] arrs = url.split("/");
                String[] opts = arrs[3].split("\\.");
                if(arrs.length >= 4 && opts.length >= 2) {
                    // A non-empty password selects s1, and otherwise s0 is used. Both receive the
                    // restart flag set in playVideo.
                    if(password != null && !password.isEmpty()) {
                        ValidateActivity.tv.s1(opts[0], arrs[2], password, ValidateActivity.tv.GetMac(), needrestart);
                    }
                    else {
                        ValidateActivity.tv.s0(opts[0], arrs[2], ValidateActivity.tv.GetMac(), needrestart);
                    }
                    if(ValidateActivity.tv.getCpuName().equals("AML8726")) {
                        murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
                    }
                    else if(ValidateActivity.tv.getCpuName().equals("HI3716M")) {
                        createPlaylist(opts[0] + "." + opts[1], 9906);
                        murl = getFilesDir() + "/playlist.m3u8";
                    }
                    else {
                        murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
                    }
                }
                else {
                    return;
                }
                break;
            case M_ERROR:
            case G_PLAY:
                murl = msg.getData().getString("url");
                System.out.println("#################### gplayer called ####################");
                break;
                case G_EXIT:
                    murl = msg.getData().getString("url");
                    String urlid = msg.getData().getString("urlid");
                    timerplayer.gemini_player_start(murl, urlid);
                    return;
                case NO_PLAY_TIME:
                    Toast.makeText(VideoMiniActivity.this, getString(R.string.player13_text), Toast.LENGTH_SHORT).show();
                    break; 
                case RTSP_ERROR:
                    myVideoView.pause();
                    break;
                case G_THREAD:
                    gplayer_thread_started = false;
                    break;
            }
            if(murl != null) {
                // The view is paused before the new path is set, so the old stream stops before
                // the new one opens.
                myVideoView.pause();
                myVideoView.setVideoPath(murl);
                myVideoView.start();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The speed and spinner timers and the clock stop with the screen.
        sTimer.cancel();
        bTimer.cancel();
        timeHandler.removeCallbacks(timeRunnable);
        super.onDestroy();
    }
}
