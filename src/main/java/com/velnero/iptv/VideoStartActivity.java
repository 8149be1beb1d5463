/*
 * A full-screen live-TV screen that lists the channels held by ValidateActivity.tv ten per page
 * and plays the chosen one in a VideoView. A channel can be chosen by tapping the list, typing its
 * number on the remote, or stepping with up and down. Every choice goes through timeVideo, which
 * waits 100 ms and then calls playVideo. playVideo stops the old stream according to its URL
 * scheme, prepares the new one on a worker thread, and posts a message to rHandler, which plays it
 * on the main thread or hands it to timerplayer. The page and in-page row are saved under "page"
 * and "index" in the "myconfig123" preferences, so the list reopens where it was and a restart
 * resumes the last channel, while a 200 ms poll keeps the loading overlay and player reopen state
 * in step.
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most code runs on the main thread through handlers; only the loader threads started in playVideo
 * run elsewhere, which is why the flags they share are volatile.
 */
public class VideoStartActivity extends Activity {
    private final String myTag = "MYTAG";
    private VideoView myVideoView = null;

    /**
     * One map per channel, in tv order. ItemTitle is the name and ItemId is the 1-based position
     * padded to three digits, so tv index 0 is "001". pageView shows ten of these at a time.
     */
    private ArrayList<HashMap<String, String>> myDataList = null;
    /**
     * Zero-based page of the channel list; page p holds global items p*10 to p*10+9.
     */
    private int myPageCurrent = 0;
    private int myIndexCurrent = 0;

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

    private Handler myTimerHandler = null;
    private Runnable listHideRunnable = null;
    private Runnable upDownHideRunnable = null;
    private Runnable numberPlayRunnable = null;

    /**
     * Remote digits typed so far. The buffer is emptied by the 2 s play timer, BACK, a range
     * error, up or down, and ENTER.
     */
    private StringBuffer myStrkeyCode = null;
    /**
     * Number parsed from myStrkeyCode; a 1-based channel number once it passes the range check.
     */
    private int keyCodeAdd = 0;


    private Runnable mRunnable = null;
    private Handler mHandler = null;

    /**
     * True while a loader thread in playVideo is setting up a relay stream and has not yet
     * published its port.
     */
    private volatile boolean gplayer_thread_started = false;
    private boolean gplayer_playing = false;
    /**
     * Set while one thread is tearing down a running load, so other requests back off instead of
     * starting a second teardown.
     */
    private volatile boolean gplayer_exiting = false;
    /**
     * Port returned by tv.mediaplayerload. It is -1 while a load is in progress or after a
     * failure, and a kept positive port means a relay is still open and must be unloaded before
     * the next one.
     */
    private volatile int gplayer_port = -1;

    /**
     * Path last handed to the VideoView by rHandler; the poll reuses it when tv asks for a reopen.
     */
    private String murl = null;
    /**
     * URL of the current channel. playVideo sets it, and timeVideo compares against it to skip
     * replaying the same stream.
     */
    private String url = null;

    private Timer pTimer = null;
    private TimerTask pTimerTask = null;
    /**
     * Row on the current page chosen by up or down. -1 means nothing is pending, and pRunnable
     * resets it after playing.
     */
    private int up_down_index = -1;
    private boolean showLayer = false;

    private Handler pHandler = null;
    private Runnable pRunnable = null;
    private Runnable timelayerRunnable = null;
    /**
     * Channel id waiting for pRunnable; only the most recent timeVideo call's id is kept.
     */
    private String pHandler_PlayId = null;

    private MGtimerplayer timerplayer = null;
    private SeekBar mSeekbar = null;
    private TextView mTimenow = null;
    private TextView mTimetotal = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videono);

        // Registers this screen with ActivityStack, whose finish() the exit dialog calls.
        ActivityStack.add(this);

        myStrkeyCode = new StringBuffer();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        myVideoView = (VideoView) findViewById(R.id.videoView);

        //init player
        timerplayer = new MGtimerplayer();
        timerplayer.gemini_player_init(this, myVideoView, ValidateActivity.tv.getCpuID(), ValidateActivity.tv.GetMac());

        timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        mSeekbar = (SeekBar) findViewById(R.id.timeSeekBar);
        mTimenow = (TextView) findViewById(R.id.timeNow);
        mTimetotal = (TextView) findViewById(R.id.timeTotal);
        // The bar gets what is left of 1120 pixels after the two time labels.
        mSeekbar.getLayoutParams().width = 1120 - mTimenow.getWidth() - mTimetotal.getWidth();

        myDataList = new ArrayList<HashMap<String, String>>();
        int size = ValidateActivity.tv.urlSize();
        for (int i = 0; i < size; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
            // Stored 1-based, so timeVideo and playVideo subtract 1 to get back the tv index; for
            // example "007" becomes index 6.
            map.put("ItemId", String.format("%03d", i + 1));
            myDataList.add(map);
        }
        myListView = (MyListView2) findViewById(R.id.listView);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                SharedPreferences pre = getSharedPreferences("myconfig123", MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();
                // arg2 is a position in the adapter, which holds only the current page, so this
                // saves the row within the page (0..9), not a global index.
                editor.putString("index", String.valueOf(arg2));
                editor.commit();

                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) myListView.getItemAtPosition(arg2);
                String id = map.get("ItemId");
                timeVideo(id);

                myListLayout.setVisibility(View.GONE);
                myListLayout.clearFocus();
            }
        });
        myListView.setTextFilterEnabled(true);

        leftDayView = (TextView) findViewById(R.id.textView1);
        SharedPreferences pre = getSharedPreferences("myconfig123", MODE_PRIVATE);
        pre.getString("leftdays", "0");
        pageNumView = (TextView) findViewById(R.id.textView2);
        TextView pageXView = (TextView) findViewById(R.id.textView3);
        pageXView.setText("/");
        pageAllView = (TextView) findViewById(R.id.textView4);
        myListLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        Resources res = getResources();
        Drawable listbackground = res.getDrawable(R.drawable.list_bg);
        myListLayout.setBackgroundDrawable(listbackground);

        myNumView = (TextView) findViewById(R.id.numView);
        myNumLayout = (LinearLayout) findViewById(R.id.numLayout);

        upDownView = (TextView) findViewById(R.id.updownView);
        upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

        buttonleft = (Button) findViewById(R.id.buttonleft);
        buttonleft.setFocusable(false);
        buttonleft.setText("<<");
        buttonleft.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        leftListView();
                    }
                }
        );

        buttonright = (Button) findViewById(R.id.buttonright);
        buttonright.setFocusable(false);
        buttonright.setText(">>");
        buttonright.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        rightListView();
                    }
                }
        );

        myTimerHandler = new Handler();
        // Auto-hide for the list. Every list action cancels and reposts it 5 s ahead, so the list
        // stays open while it is in use.
        listHideRunnable = new Runnable() {
            public void run() {
                if (myListLayout.isShown()) {
                    myListLayout.setVisibility(View.GONE);
                    myListLayout.clearFocus();
                }
            }
        };

        upDownHideRunnable = new Runnable() {
            public void run() {
                if (upDownLayout.isShown()) {
                    upDownLayout.setVisibility(View.GONE);
                    upDownLayout.clearFocus();
                }
            }
        };

        // Fires 2 s after the last digit. The page is (n-1)/10 and the row is n%10-1, with row -1
        // mapped to 9. For n=23 that gives page 2, row 2 (item "023"); for n=20 it gives page 1,
        // row 9.
        numberPlayRunnable = new Runnable() {
            public void run() {
                // BACK and the range check hide this layout, so a cancelled entry does nothing
                // when the timer fires.
                if (myNumLayout.isShown()) {
                    myPageCurrent = (keyCodeAdd - 1) / 10;
                    int index = (keyCodeAdd % 10) - 1;
                    if (index < 0) {
                        index = 9;
                    }
                    pageView();
                    myListView.setSelection(index);
                    myNumView.setText("");
                    myStrkeyCode = new StringBuffer();
                    myNumLayout.setVisibility(View.GONE);
                    myNumLayout.clearFocus();

                    // keyCodeAdd has already been checked to lie in 1..size, so keyCodeAdd-1 is a
                    // valid global index.
                    HashMap<String, String> map = myDataList.get(keyCodeAdd - 1);
                    String id = map.get("ItemId");
                    timeVideo(id);

                    SharedPreferences pre = getSharedPreferences("myconfig123", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pre.edit();
                    // Saves the in-page row, while playVideo saves the page, so together they
                    // locate the channel again.
                    editor.putString("index", String.valueOf(index));
                    editor.commit();
                }
            }
        };

        timelayerRunnable = new Runnable() {
            public void run() {
                if (timeLayout.isShown()) {
                    timeLayout.setVisibility(View.GONE);
                    timeLayout.clearFocus();
                }
            }
        };

        pHandler = new Handler();
        // Runs the id stored most recently in pHandler_PlayId, then clears the pending up/down
        // row.
        pRunnable = new Runnable() {
            public void run() {
                playVideo(pHandler_PlayId);
                up_down_index = -1;
            }
        };

        final LinearLayout layout = (LinearLayout) findViewById(R.id.progressBar);
        AbsoluteLayout.LayoutParams linearParams = (AbsoluteLayout.LayoutParams) layout.getLayoutParams();
        int xw = linearParams.width;
        int yh = linearParams.height;
        // Centres the loading box on the screen. For a 1280x720 screen and a 200x100 box, x =
        // 640-100 = 540 and y = 360-50 = 310.
        linearParams.x = (ValidateActivity.screenWidth / 2) - (xw / 2);
        linearParams.y = (ValidateActivity.screenHeight / 2) - (yh / 2);
        layout.setLayoutParams(linearParams);

        AbsoluteLayout.LayoutParams myListLayoutParams = (AbsoluteLayout.LayoutParams) myListLayout.getLayoutParams();
        int myListLayoutParamsx = myListLayoutParams.width;
        int myListLayoutParamsy = myListLayoutParams.height;

        Log.i("MYTAG ValidateActivity.screenWidth:", ValidateActivity.screenWidth + "#####");
        Log.i("MYTAG ValidateActivity.screenHeight:", ValidateActivity.screenHeight + "#####");

        // On screens up to 800x600 the list is pinned to the top-left corner and shrunk to the
        // screen if its layout size is larger.
        if (ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
            myListLayoutParams.x = 0;
            myListLayoutParams.y = 0;

            if (ValidateActivity.screenWidth > myListLayoutParamsx) {
            } else {
                myListLayoutParamsx = ValidateActivity.screenWidth;
            }
            myListLayoutParams.width = myListLayoutParamsx;

            if (ValidateActivity.screenHeight > myListLayoutParamsy) {
            } else {
                myListLayoutParamsy = ValidateActivity.screenHeight;
            }
            myListLayoutParams.height = myListLayoutParamsy;
            myListLayout.setLayoutParams(myListLayoutParams);

            // For a 600-pixel-high screen this passes (600-40)/30 = 18; showListView passes
            // screenHeight-80 to the same call instead.
            int rowHeight = (ValidateActivity.screenHeight - 40) / 30;
            FixStyle.setListViewHeightBasedOnChildren(myListView, rowHeight);
        }

        mHandler = new Handler();
        // Polls every 200 ms. It hides the loading box while the view plays; otherwise it shows
        // the tv's current number (currentId+1, padded) and title.
        mRunnable = new Runnable() {
            public void run() {
                if (myVideoView.isPlaying()) {
                    layout.setVisibility(View.GONE);
                } else {
                    TextView vv = (TextView) findViewById(R.id.text2);
                    vv.setText(String.format("%03d", ValidateActivity.tv.currentId + 1) + "  " + ValidateActivity.tv.currentTitle);
                    layout.setVisibility(View.VISIBLE);
                }

                // tv.mediaplayerreopen drives the view. A result of 1 replays murl after
                // tv.sleep(1000), and 2 pauses it; any other value leaves the view alone.
                int result = ValidateActivity.tv.mediaplayerreopen();
                if (result == 1) {
                    ValidateActivity.tv.sleep(1000);
                    myVideoView.setVideoPath(murl);
                    myVideoView.start();
                } else if (result == 2) {
                    myVideoView.pause();
                }

                // Reposts itself. Only the exit dialog and onDestroy remove it.
                mHandler.postDelayed(this, 200);
            }
        };
        mHandler.postDelayed(mRunnable, 200);

        SharedPreferences preItem = getSharedPreferences("myconfig123", MODE_PRIVATE);
        String pageString = preItem.getString("page", "0");
        // Restores the saved page, defaulting to "0".
        myPageCurrent = Integer.parseInt(pageString);

        pageView();
        String index = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("index", "0");
        int m_index = 0;
        // A negative saved row is not used for the selection, which then starts at row 0.
        if (Integer.parseInt(index) >= 0) {
            m_index = Integer.parseInt(index);
        }
        myListView.setSelection(m_index);

        int List_Index = Integer.parseInt(index);
        if (myDataList.size() > 0) {
            int array_index = 0;
            // Resumes the last channel at page*10+row. With 25 items, page 2 and row 4 give item
            // 24; if that lies past the end (for example with 20 items), item 0 plays. An empty
            // list plays nothing.
            if ((myPageCurrent * 10 + List_Index) > myDataList.size() - 1) {
                array_index = 0;
            } else {
                array_index = List_Index + (myPageCurrent * 10);
            }
            HashMap<String, String> map = myDataList.get(array_index);
            String id = map.get("ItemId");
            playVideo(id);
        }
    }

    // schedule playback of a channel unless its url is already the current one
    public void timeVideo(String id) {
        // id is the padded 1-based string, so "012" becomes tv index 11.
        int mid = Integer.parseInt(id) - 1;
        String new_url = null;
        if (ValidateActivity.tv.getVideoUrl(mid) != null) {
            new_url = ValidateActivity.tv.getVideoUrl(mid);
        }
        // If the stream is already playing, nothing restarts. A null new_url never matches, so it
        // still goes on to schedule playVideo.
        if (url != null && url.equals(new_url)) {
            up_down_index = -1;
            return;
        }

        // Pauses at once so the old channel stops during the delay.
        if (myVideoView != null && myVideoView.isPlaying()) {
            myVideoView.pause();
        }

        pHandler_PlayId = id;
        // Cancels any pending start and reposts it 100 ms ahead. Quick up/down presses therefore
        // play only the last channel picked.
        pHandler.removeCallbacks(pRunnable);
        pHandler.postDelayed(pRunnable, 100);
    }

    /**
     * Stops the previous stream by the scheme of the old url, replaces url with the new channel's,
     * then starts it by its scheme on a worker thread. The worker posts codes 90-93 to rHandler
     * with the data it needs.
     */
    public void playVideo(final String id) {

        SharedPreferences preItem = getSharedPreferences("myconfig123", MODE_PRIVATE);
        SharedPreferences.Editor editor = preItem.edit();
        // Saves the page here; each caller saves the in-page row under "index".
        editor.putString("page", String.valueOf(myPageCurrent));
        editor.commit();

        // A load is in progress with no port yet. If another thread is already tearing it down,
        // this request is dropped; otherwise tv is told to exit it.
        if (gplayer_thread_started == true && gplayer_port < 0) {
            if (gplayer_exiting == true) {
                return;
            }

            ValidateActivity.tv.mediaplayerexit();
        }

        if (url != null && url.startsWith("p2p://")) {

        } else if (url != null && (url.startsWith("http://") || url.startsWith("rtsp://"))) {
            if (myVideoView != null && myVideoView.isPlaying()) {
                myVideoView.pause();
            }
        } else if (url != null) {
            if (gplayer_thread_started == false && gplayer_port > 0) {
                ValidateActivity.tv.mediaplayerunload();
            }

            if (myVideoView != null) {
                myVideoView.stopPlayback();
                myVideoView.pause();
            }
        }

        int mid = Integer.parseInt(id) - 1;
        // If the new index has no URL, url keeps the previous channel's value and that is what the
        // branches below start.
        if (ValidateActivity.tv.getVideoUrl(mid) != null) {
            url = ValidateActivity.tv.getVideoUrl(mid);
        }
        String password_tmp = null;
        if (ValidateActivity.tv.getVideoPassword(mid) != null) {
            password_tmp = ValidateActivity.tv.getVideoPassword(mid);
        }
        // Final copies so the anonymous threads can read the password and the 1-based id.
        final String password = password_tmp;
        final String urlid = id;
        if (url != null) {
            if (url.startsWith("p2p://")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("url", url);
                        data.putString("password", password);
                        msg.setData(data);
                        msg.what = 90;
                        // Drops any older request with the same code that is still queued, so
                        // rHandler only acts on the newest one.
                        if (rHandler.hasMessages(90)) {
                            rHandler.removeMessages(90);
                        }
                        rHandler.sendMessage(msg);
                    }
                }).start();
            } else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
                if (gplayer_thread_started == true && gplayer_port < 0) {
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
            } else if (url.startsWith("rtmp://") || url.startsWith("udp://") || url.startsWith("mms://")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Only one thread may tear down a running load. gplayer_exiting is checked
                        // and set under one lock, so a second call returns. The wait loop below then
                        // gives the loading thread up to 10 s to clear gplayer_thread_started.
                        if (gplayer_thread_started == true && gplayer_port < 0) {
                            synchronized (VideoStartActivity.this) {
                                if (gplayer_exiting == true) {
                                    return;
                                }
                                gplayer_exiting = true;
                            }

                            ValidateActivity.tv.mediaplayerunload();

                            if (url.startsWith("rtmp://")) {
                                ValidateActivity.tv.sleep(2000);
                            } else {
                                ValidateActivity.tv.sleep(100);
                            }
                            if (gplayer_thread_started == true && gplayer_port < 0) {
                                ValidateActivity.tv.mediaplayerexit();
                                for (int ii = 0; ii < 10; ii++) {
                                    ValidateActivity.tv.sleep(1000);
                                    if (gplayer_thread_started == false) {
                                        gplayer_exiting = false;
                                        break;
                                    }
                                }
                            }
                        } else if (gplayer_thread_started == false && gplayer_port > 0) {
                            ValidateActivity.tv.mediaplayerunload();
                            ValidateActivity.tv.sleep(200);
                        } else {
                            // If nothing is loaded, this goes straight to loading. If a load is
                            // running whose port is already set, this request is dropped.
                            if (gplayer_thread_started) {
                                return;
                            }
                        }

                        // Claims the loader. The port is reset to -1 so concurrent requests see
                        // "loading, no port" and take the teardown branch.
                        gplayer_exiting = false;
                        gplayer_thread_started = true;

                        gplayer_port = -1;

                        gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
                        System.out.println("#################### port: " + gplayer_port + "####################");
                        // A negative port means the load failed. The flag is released and no
                        // message is posted, so the view keeps whatever state cleanup left.
                        if (gplayer_port < 0) {
                            gplayer_thread_started = false;
                        } else {
                            String httptext = "#EXTM3U\n" +
                                    "#EXT-X-TARGETDURATION:1\n" +
                                    "#EXT-X-VERSION:2\n" +
                                    "#EXT-X-DISCONTINUITY\n" +
                                    "#EXTINF:10,\n" +
                                    "http://127.0.0.1:" + Integer.toString(gplayer_port) + "/video.ts\n" +
                                    "#EXT-X-ENDLIST\n";
                            try {
                                FileOutputStream playlistStream = openFileOutput("playlist.m3u8", MODE_WORLD_READABLE);
                                try {
                                    playlistStream.write(httptext.getBytes());
                                    playlistStream.flush();
                                    playlistStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            // This local murl shadows the field; only the posted message carries
                            // it, and rHandler then sets the field.
                            String murl = getFilesDir() + "/playlist.m3u8";

                            Message msg = new Message();
                            Bundle data = new Bundle();
                            String cpuinfo = ValidateActivity.tv.getCpuName();
                            if (cpuinfo.equals("AML8726") || url.startsWith("mms://")) {
                                data.putString("url", murl);
                            } else if (cpuinfo.equals("HI3716M") && !url.startsWith("rtmp://")) {
                                data.putString("url", murl);
                            } else {
                                data.putString("url", "http://127.0.0.1:8084/video.ts");
                            }
                            msg.setData(data);
                            msg.what = 92;
                            if (rHandler.hasMessages(92)) {
                                rHandler.removeMessages(92);
                            }
                            rHandler.sendMessage(msg);
                            // The port stays set after the flag clears, so the next switch takes
                            // the unload branch for this relay.
                            gplayer_thread_started = false;
                        }
                    }
                }).start();
            } else if (url.startsWith("gemini://")) {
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                showListView();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-ups go straight to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digits are taken only while the list is hidden. Each one restarts the 2 s timer,
                // so the channel plays once typing pauses.
                if (!myListLayout.isShown()) {
                    myTimerHandler.removeCallbacks(numberPlayRunnable);
                    myTimerHandler.postDelayed(numberPlayRunnable, 2000);

                    if (upDownLayout.isShown()) {
                        upDownLayout.setVisibility(View.GONE);
                        upDownLayout.clearFocus();
                    }
                    // keyCode - KEYCODE_0 gives the digit 0..9. Digits
                    // accumulate until the 2 s timer fires. Pressing 1 then 2 gives "12" -> 12,
                    // and "0" then "5" gives "05" -> 5. A lone "0" gives 0, which the range check
                    // below rejects.
                    keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());
                    // The number must lie in 1..size. With 25 channels, typing 3 then 0 gives 30,
                    // which shows the toast, clears the buffer and is consumed.
                    if (keyCodeAdd > myDataList.size() || keyCodeAdd < 1) {
                        Toast.makeText(VideoStartActivity.this, "没有该序号", Toast.LENGTH_SHORT).show();
                        myNumView.setText("");
                        myStrkeyCode = new StringBuffer();
                        myNumLayout.setVisibility(View.GONE);
                        myNumLayout.clearFocus();
                        return true;
                    }
                    int index = 0;
                    // After the range check this always takes keyCodeAdd-1.
                    if (keyCodeAdd - 1 < myDataList.size()) {
                        index = keyCodeAdd - 1;
                    } else {
                        index = 0;
                    }
                    HashMap<String, String> map = myDataList.get(index);
                    String id = map.get("ItemId");
                    String title = map.get("ItemTitle");
                    // Previews the channel number and title while the timer runs.
                    myNumView.setText(id + "  " + title);
                    myNumLayout.setVisibility(View.VISIBLE);
                    myNumLayout.requestFocus();
                }
            }

            // Digit keys reach this switch too but match no case, so after the preview they go on
            // to the default dispatch.
            switch (keyCode) {
                // BACK closes the topmost overlay first, checking the list, then the number entry,
                // then the up/down banner. Only when none is shown does it ask to exit.
                case KeyEvent.KEYCODE_BACK:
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
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("退出直播？")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Exit stops the poll, unloads tv's player, stops the view and
                                    // timerplayer, then finishes this screen and the stack.
                                    mHandler.removeCallbacks(mRunnable);
                                    ValidateActivity.tv.mediaplayerunload();
                                    myVideoView.stopPlayback();
                                    myVideoView.pause();
                                    timerplayer.gemini_player_exit();
                                    VideoStartActivity.this.finish();
                                    ActivityStack.finish();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    // The dialog answers BACK, so its release does not close the screen behind it.
                    return true;
                // With the list shown, UP only changes page at the top row; moves inside a page
                // are left to the list through the default dispatch.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(listHideRunnable);
                        myTimerHandler.postDelayed(listHideRunnable, 5000);

                        // A position of 0 or -1 (nothing selected) counts as the top. From page 0
                        // it wraps to the last page's last row: with 25 items that is page 2, row
                        // 25%10-1 = 4.
                        if (myListView.getSelectedItemPosition() <= 0) {
                            if (myPageCurrent > 0) {
                                myPageCurrent--;
                                pageView();
                                myListView.setSelection(9);
                            } else {
                                int pageTotal = myDataList.size() / 10;
                                if (myDataList.size() % 10 != 0) {
                                    pageTotal++;
                                }
                                myPageCurrent = pageTotal - 1;
                                pageView();
                                if (myDataList.size() % 10 != 0) {
                                    myListView.setSelection(myDataList.size() % 10 - 1);
                                } else {
                                    myListView.setSelection(10 - 1);
                                }
                            }
                        }
                    } else {
                        // With the list hidden, UP steps to the next channel, shows its banner for
                        // 2 s and drops any half-typed number.
                        myTimerHandler.removeCallbacks(upDownHideRunnable);
                        myTimerHandler.postDelayed(upDownHideRunnable, 2000);

                        if (myNumLayout.isShown()) {
                            keyCodeAdd = 0;
                            myNumView.setText("");
                            myStrkeyCode = new StringBuffer();
                            myNumLayout.setVisibility(View.GONE);
                            myNumLayout.clearFocus();
                        }

                        // Channel up. Starts from the row of currentId on the current page. At or
                        // past the last item it wraps to row -1 of page 0, so the increment lands
                        // on the first item. With 25 items, page 2 row 4 (item 24) -> page 0 row
                        // 0.
                        up_down_index = ValidateActivity.tv.currentId % 10;
                        Log.i("GGGGGGGGGGGGGG: ", "" + up_down_index);
                        if ((myPageCurrent * 10 + up_down_index) >= (myDataList.size() - 1)) {
                            up_down_index = -1;
                            myPageCurrent = 0;
                        }

                        // Past row 9 it moves to row 0 of the next page; for example page 0 row 9
                        // becomes page 1 row 0. A page beyond size/10 wraps to 0.
                        up_down_index++;
                        if (up_down_index > 9) {
                            up_down_index = 0;
                            myPageCurrent++;
                            if (myPageCurrent > (myDataList.size() / 10)) {
                                myPageCurrent = 0;
                            }
                        }
                        Log.i("MYTAG index:", up_down_index + "");
                        Log.i("MYTAG page:", myPageCurrent + "");
                        pageView();
                        myListView.setSelection(up_down_index);

                        if (myDataList.size() > 0) {
                            int array_index = 0;
                            // An index past the end plays item 0.
                            if ((up_down_index + myPageCurrent * 10) > myDataList.size() - 1) {
                                array_index = 0;
                            } else {
                                array_index = up_down_index + myPageCurrent * 10;
                            }
                            HashMap<String, String> map = myDataList.get(array_index);
                            String id = map.get("ItemId");
                            String title = map.get("ItemTitle");
                            upDownView.setText(id + "  " + title);
                            upDownLayout.setVisibility(View.VISIBLE);
                            upDownLayout.requestFocus();
                            // timeVideo delays the start, so holding the key only plays where it
                            // stops. The in-page row is saved for reopening the list.
                            timeVideo(id);
                            SharedPreferences pre = getSharedPreferences("myconfig123", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pre.edit();
                            editor.putString("index", String.valueOf(up_down_index));
                            editor.commit();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // With the list shown, DOWN changes page only from the bottom row; otherwise
                    // the list moves its own selection.
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(listHideRunnable);
                        myTimerHandler.postDelayed(listHideRunnable, 5000);

                        int pageTotal = myDataList.size() / 10;
                        if (myDataList.size() % 10 != 0) {
                            pageTotal++;
                        }
                        // On the last page the bottom row is size%10-1, or 9 when size is a
                        // multiple of 10; from there it goes back to page 0.
                        if (myPageCurrent >= pageTotal - 1) {
                            if (myDataList.size() % 10 != 0) {
                                if (myListView.getSelectedItemPosition() >= myDataList.size() % 10 - 1) {
                                    myPageCurrent = 0;
                                    pageView();
                                }
                            } else {
                                if (myListView.getSelectedItemPosition() >= 10 - 1) {
                                    myPageCurrent = 0;
                                    pageView();
                                }
                            }
                        } else {
                            if (myListView.getSelectedItemPosition() >= 10 - 1) {
                                myPageCurrent++;
                                pageView();
                            }
                        }
                    } else {
                        // With the list hidden, DOWN steps to the previous channel.
                        myTimerHandler.removeCallbacks(upDownHideRunnable);
                        myTimerHandler.postDelayed(upDownHideRunnable, 2000);

                        if (myNumLayout.isShown()) {
                            keyCodeAdd = 0;
                            myNumView.setText("");
                            myStrkeyCode = new StringBuffer();
                            myNumLayout.setVisibility(View.GONE);
                            myNumLayout.clearFocus();
                        }

                        up_down_index = ValidateActivity.tv.currentId % 10;
                        Log.i("HHHHHHHHHHHHHH: ", "" + up_down_index);
                        // At page 0 row 0 it jumps to row size%10 of page size/10 before the
                        // decrement. With 25 items that gives row 5 on page 2, then row 4, which
                        // is item 24.
                        if ((myPageCurrent * 10 + up_down_index) <= 0) {
                            up_down_index = myDataList.size() % 10;
                            myPageCurrent = myDataList.size() / 10;
                        }
                        up_down_index--;
                        // Below row 0 it goes to row 9 of the previous page. With 20 items the
                        // jump above gives row 0 on page 2, and this turns it into row 9 on page
                        // 1, which is item 19.
                        if (up_down_index < 0) {
                            up_down_index = 9;
                            myPageCurrent--;
                            if (myPageCurrent < 0) {
                                myPageCurrent = myDataList.size() / 10;
                            }
                        }
                        Log.i("MYTAG index:", up_down_index + "");
                        Log.i("MYTAG page:", myPageCurrent + "");
                        pageView();
                        myListView.setSelection(up_down_index);
                        if (myDataList.size() > 0) {
                            int array_index = 0;
                            if ((up_down_index + myPageCurrent * 10) > myDataList.size() - 1) {
                                array_index = 0;
                            } else {
                                array_index = up_down_index + myPageCurrent * 10;
                            }
                            HashMap<String, String> map = myDataList.get(array_index);
                            String id = map.get("ItemId");
                            String title = map.get("ItemTitle");
                            upDownView.setText(id + "  " + title);
                            upDownLayout.setVisibility(View.VISIBLE);
                            upDownLayout.requestFocus();
                            timeVideo(id);
                            SharedPreferences pre = getSharedPreferences("myconfig123", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pre.edit();
                            editor.putString("index", String.valueOf(up_down_index));
                            editor.commit();
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With the list shown, LEFT goes back a page and stops at page 0, unlike the
                    // << button, which wraps.
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(listHideRunnable);
                        myTimerHandler.postDelayed(listHideRunnable, 5000);
                        if (myPageCurrent > 0) {
                            myPageCurrent--;
                            pageView();
                        }
                    } else {
                        if (url != null && url.startsWith("gemini://")) {
                            myTimerHandler.removeCallbacks(timelayerRunnable);
                            myTimerHandler.postDelayed(timelayerRunnable, 2000);
                            setTimeLayout();
                            timeLayout.setVisibility(View.VISIBLE);
                            timerplayer.gemini_player_rewind();
                        } else {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            index--;
                            if (index < 0) {
                                index = 0;
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(listHideRunnable);
                        myTimerHandler.postDelayed(listHideRunnable, 5000);
                        int pageTotal = myDataList.size() / 10;
                        if (myDataList.size() % 10 != 0) {
                            pageTotal++;
                        }
                        // Advances while page+2 <= pageTotal, which means it advances from any
                        // page but the last. With 3 pages it moves from 0 to 1 and from 1 to 2,
                        // then stays on 2.
                        if ((myPageCurrent + 2) <= pageTotal) {
                            myPageCurrent++;
                            pageView();
                        }
                    } else {
                        if (url != null && url.startsWith("gemini://")) {
                            myTimerHandler.removeCallbacks(timelayerRunnable);
                            myTimerHandler.postDelayed(timelayerRunnable, 2000);
                            setTimeLayout();
                            timeLayout.setVisibility(View.VISIBLE);
                            timerplayer.gemini_player_forward();
                        } else {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int maxIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            index++;
                            if (index > maxIndex) {
                                index = maxIndex;
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
                                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                    break;
                // ENTER clears any number entry and the up/down banner. If the list is hidden, it
                // opens at the saved page and row and consumes the key.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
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

                    if (!myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(listHideRunnable);
                        myTimerHandler.postDelayed(listHideRunnable, 5000);
                        String page = getSharedPreferences("myconfig123", MODE_PRIVATE)
                                .getString("page", "0");
                        myPageCurrent = Integer.parseInt(page);

                        String index = getSharedPreferences("myconfig123", MODE_PRIVATE)
                                .getString("index", "0");
                        int m_index = Integer.parseInt(index);

                        pageView();
                        myListLayout.setVisibility(View.VISIBLE);
                        myListLayout.requestFocus();
                        myListView.setSelection(m_index);
                        return true;
                    }
                    // With the list already shown the key is passed on, so the list's own click
                    // handling plays the selected row.
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // page turning
    private void pageView() {
        // The page count rounds up: 25 items give 3 pages, 20 give 2, and an empty list gives 0.
        int pageTotal = myDataList.size() / 10;
        if (myDataList.size() % 10 != 0) {
            pageTotal++;
        }
        // Shows the page 1-based, against the total.
        pageNumView.setText((myPageCurrent + 1) + "");
        pageAllView.setText(pageTotal + "");
        // The last page ends at the list size and earlier pages end at (page+1)*10. With 25 items,
        // page 2 shows 20..24 and page 1 shows 10..19.
        int end = myDataList.size();
        if ((myPageCurrent + 1) < pageTotal) {
            end = (myPageCurrent + 1) * 10;
        }
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        System.out.println("#################### pageView : " + myPageCurrent + "####################");
        for (int i = myPageCurrent * 10; i < end; i++) {
            // A saved page past the end gives an empty slice rather than an exception.
            if (i <= myDataList.size() - 1) {
                list.add(myDataList.get(i));
            }
        }
        // A new adapter is built for each page, so list positions are always 0..9 within the page.
        SimpleAdapter adapter = new SimpleAdapter(this, list,
                R.layout.listitemno, new String[]{"ItemId", "ItemTitle"},
                new int[]{R.id.ItemId, R.id.ItemTitle});
        myListView.setAdapter(adapter);
    }

    // display list
    public boolean showListView() {
        // Opens only when the list is hidden. It returns true when it opened the list and false
        // otherwise.
        if (!myListLayout.isShown()) {

            myTimerHandler.removeCallbacks(listHideRunnable);
            myTimerHandler.postDelayed(listHideRunnable, 5000);
            // Reopens at the saved page and row, the same as ENTER.
            String page = getSharedPreferences("myconfig123", MODE_PRIVATE)
                    .getString("page", "0");
            myPageCurrent = Integer.parseInt(page);

            String index = getSharedPreferences("myconfig123", MODE_PRIVATE)
                    .getString("index", "0");
            int m_index = Integer.parseInt(index);

            pageView();

            // The list is made focusable and given focus before the selection is set, so remote
            // keys move within it at once.
            myListView.setFocusable(true);
            myListLayout.setVisibility(View.VISIBLE);
            myListLayout.requestFocus();

            myListView.requestFocus();
            myListView.setSelection(m_index);
            System.out.println("#################### " + m_index + " ####################");

            if (ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
                // Small screens pass screenHeight-80 here, for example 520 for a 600-pixel screen.
                int my_listheight = ValidateActivity.screenHeight - 80;
                FixStyle.setListViewHeightBasedOnChildren(myListView, my_listheight);
            }
            return true;
        } else {
            return false;
        }
    }

    // left turning pages
    public void leftListView() {
        if (myListLayout.isShown()) {
            myTimerHandler.removeCallbacks(listHideRunnable);
            myTimerHandler.postDelayed(listHideRunnable, 5000);
            int pageTotal = myDataList.size() / 10;
            if (myDataList.size() % 10 != 0) {
                pageTotal++;
            }
            // Page 0 wraps to the last page; with 25 items that is page 2.
            if (myPageCurrent > 0) {
                myPageCurrent--;
                pageView();
            } else {
                myPageCurrent = pageTotal - 1;
                pageView();
            }
        }
    }

    // right turning pages
    public void rightListView() {
        if (myListLayout.isShown()) {
            myTimerHandler.removeCallbacks(listHideRunnable);
            myTimerHandler.postDelayed(listHideRunnable, 5000);
            int pageTotal = myDataList.size() / 10;
            if (myDataList.size() % 10 != 0) {
                pageTotal++;
            }
            // The last page wraps to page 0; any other page advances one.
            if ((myPageCurrent + 2) <= pageTotal) {
                myPageCurrent++;
                pageView();
            } else {
                myPageCurrent = 0;
                pageView();
            }
        }
    }

    /**
     * Maps timerplayer's range to the seek bar by subtracting mMin. For example min 100, max 460
     * and index 450 give max 360 and progress 350. The two labels are then filled from mSec.
     */
    private void setTimeLayout() {
        long max = timerplayer.gemini_player_mMax() - timerplayer.gemini_player_mMin();
        mSeekbar.setMax((int) max);
        long index = timerplayer.gemini_player_mIndex() - timerplayer.gemini_player_mMin();
        mSeekbar.setProgress((int) index);

        // The total label shows mSec converted from milliseconds to seconds.
        mTimetotal.setText(timerplayer.sec2HMS(timerplayer.gemini_player_mSec() / 1000));
        // mSec is in ms; each seek-bar step counts as 10 seconds before the total time. With total
        // 3600 s, max 360 and progress 350, the shown time is 3600 - 10 * 10 = 3500 s.
        long now = timerplayer.gemini_player_mSec() / 1000 - (mSeekbar.getMax() - mSeekbar.getProgress()) * 10;
        // A negative time is wrapped into one day. For example -600 s becomes -600 % 86400 + 86400
        // = 85800 s.
        if (now < 0) {
            now = now % (60 * 60 * 24) + 60 * 60 * 24;
        }
        mTimenow.setText(timerplayer.sec2HMS(now));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0..3 are the cases handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, "设置").setIcon(R.drawable.setting);
        menu.add(Menu.NONE, 1, 1, "网络").setIcon(R.drawable.setting);
        menu.add(Menu.NONE, 2, 2, "升级").setIcon(R.drawable.setting);
        menu.add(Menu.NONE, 3, 3, "关于").setIcon(R.drawable.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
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
        }
        // Returns true for every item, including ids with no case.
        return true;
    }

    private void setupActivity() {
        Intent intent1 = new Intent();
        intent1.setClass(VideoStartActivity.this, SetupActivity.class);
        startActivity(intent1);
    }

    private void networkActivity() {
        // Opens the system wireless settings screen.
        Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(it);
    }

    private void updateActivity() {
        Intent intent3 = new Intent();
        intent3.setClass(VideoStartActivity.this, UpdateActivity.class);
        startActivity(intent3);
    }

    private void aboutActivity() {
        Intent intent4 = new Intent();
        intent4.setClass(VideoStartActivity.this, AboutActivity.class);
        startActivity(intent4);
    }

    /**
     * Built while the activity is constructed on the main thread, so worker messages from
     * playVideo are handled here on that thread.
     */
    private Handler rHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Cleared first, so a message with an unknown code ends with nothing played.
            murl = null;

            switch (msg.what) {
                case 90:
                    String url = msg.getData().getString("url");
                    String password = msg.getData().getString("password");
                    String urlsplit[] = url.split("/");
                    String idsplit[] = urlsplit[3].split("\\.");
                    if (password != null && !password.equals("")) {
                        // Asks the host to switch to channel "12", sending the password only when
                        // one is set.
                        ValidateActivity.tv.sendHttpRequest(idsplit[0], urlsplit[2], "switch_chan", password);
                    } else {
                        ValidateActivity.tv.sendHttpRequest(idsplit[0], urlsplit[2], "switch_chan");
                    }

                    // The stream is then read from local port 9906 under the same id and
                    // extension, for example /12.ts.
                    murl = "http://127.0.0.1:9906/" + idsplit[0] + "." + idsplit[1];

                    break;
                case 91:
                // Codes 91 and 92 already carry a URL ready to play.
                case 92:
                    murl = msg.getData().getString("url");

                    System.out.println("#################### gplayer called ####################");
                    break;
                case 93:
                    murl = msg.getData().getString("url");
                    String urlid = msg.getData().getString("urlid");
                    // For code 93 timerplayer plays the stream, the time bar shows for 3 s, and
                    // the return keeps murl away from the VideoView.
                    timerplayer.gemini_player_start(murl, urlid);

                    myTimerHandler.removeCallbacks(timelayerRunnable);
                    myTimerHandler.postDelayed(timelayerRunnable, 3000);
                    setTimeLayout();
                    timeLayout.setVisibility(View.VISIBLE);
                    return;
                default:
                    break;
            }

            // murl stays in the field, so the poll can reopen this path later.
            if (murl != null) {
                myVideoView.setVideoPath(murl);
                myVideoView.start();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // The poll reposts itself: it stops with the screen, however it closes.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }
}
