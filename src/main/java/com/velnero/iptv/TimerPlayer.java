/*
 * Plays a server's recording as numbered 10-second segments, with left and right keys to seek
 * through it. A thread serves a one-entry playlist on a loopback port. The player fetches that
 * playlist and then asks the same port for the segment, which is redirected to the server.
 * Meanwhile the thread waits until a later segment exists and rewrites the playlist to point at
 * it. httpInfo fills the range and clock from the server's info.txt into volatile fields shared by
 * the main and worker threads. mPlay starts playback one second after the last request, and
 * mUpdate redraws the seek bar and clock on the main thread.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class TimerPlayer extends Activity {
	//本地地址
	private int LOCAL_PORT = 8893;
	/**
	 * Base address of the server that processAccepted runs. playVideo and every playlist entry
	 * point here.
	 */
	private String LOCAL_URL = "http://127.0.0.1:" + LOCAL_PORT + "/";
	//拉流地址
	private String SERVER_URL = "http://192.168.1.99/liveserver/";
	private String RESTART_ACTION = "android.intent.action.RESTARTAPP";

	//延时播放时间
	private int TIME_OUT = 1000;
	
	//播放器
	private VideoView mVideo = null;
	//播放进度
	private SeekBar mSeekbar = null;
	private TextView mTimenow = null;
	private TextView mTimetotal = null;
	// The index and range are shared with the server thread.
	private volatile long mIndex = 0;
	//播放标签
	private long mSeq = 0;
	/**
	 * mMin and mMax are the oldest and newest segment numbers on the server, and mSec is the time
	 * of day in seconds shown for the newest one, all parsed from info.txt.
	 */
	private volatile long mMin = 0;
	private volatile long mMax = 0;
	private volatile long mSec = 0;
	// The local playlist server's socket, closed with the screen so that the port is free again.
	private volatile ServerSocket mServer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	setFullscreen();
    	
    	// This thread policy only logs. The VM policy kills the process on leaked SQLite objects.
    	setPolicy();

    	// The stream server comes from the "timer_server" setting, else the built-in address.
    	SERVER_URL = getSharedPreferences("data", MODE_PRIVATE).getString("timer_server", SERVER_URL);
    	
    	setContentView(R.layout.timerlayout);
    	
    	//实例
    	mVideo = (VideoView)findViewById(R.id.videoView);
    	mSeekbar = (SeekBar)findViewById(R.id.seekBar);
    	mTimenow = (TextView)findViewById(R.id.timeNow);
    	mTimetotal = (TextView)findViewById(R.id.timeTotal);
    	
    	// Views are not laid out yet in onCreate, so both getWidth calls return 0 and the bar is
    	// set to 1180 pixels.
    	mSeekbar.getLayoutParams().width =
    			1180 - 
    			mTimenow.getWidth() - mTimetotal.getWidth();
    	
    	// The range is asked for off the main thread. Playback starts at the newest position the
    	// server reported.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			httpInfo();
    			mIndex = mMax;
    			
    			//重置
    			setBarval();
    			
    			updateContent();
    		}
    	}).start();
    	
    	//启动服务
		processAccepted();
		
		//启动播放
		recountTimer();
	}
	
	@Override 
	protected void onDestroy() { 
		stopVideo();
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
		super.onDestroy();
	}
	@Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//左右键控制
    	if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
        mIndex < mMax) {
    		// Right jumps 5 segments forward, clamped to mMax. For example, at 100 with mMax 103
    		// it lands on 103. Once mIndex equals mMax the key is ignored.
    		mIndex += 5;
    		
    		if ( mIndex > mMax ) {
    			mIndex = mMax;
    		}
    		
    		// Playback stops at once but restarts only through recountTimer, so a run of presses
    		// plays once, a second after the last press.
    		stopVideo();
            
            setBarval();
            recountTimer();
        }
    	if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
    			mIndex > mMin) {
    		// Left jumps 7 segments back, clamped to mMin. For example, at 1003 with mMin 1000 it
    		// lands on 1000.
    		mIndex -= 7;
    		
    		if ( mIndex < mMin ) {
    			mIndex = mMin;
    		}
    		
    		stopVideo();
    		
    		setBarval();
    		recountTimer();
    	}
    	
    	// Returning the superclass result lets these keys and all others, such as Back, keep their
    	// default handling.
    	return super.onKeyDown(keyCode, event);
	}
	
	private void stopVideo() {
		mVideo.stopPlayback();
		mVideo.pause();
	}
	
	private void playVideo() {
		// The player reads the playlist from the local server, not from SERVER_URL, and its
		// segment requests are redirected there.
		String path = LOCAL_URL + "hls.m3u8";
		mVideo.setVideoPath(path);
		mVideo.start();
	}
	
	//拉取后台回放时间
	private void httpInfo() {
		StringBuffer sb=new StringBuffer();
		
		try {
			//拉流
			URL url=new URL(SERVER_URL + "info.txt");
			HttpURLConnection con 
			=(HttpURLConnection) url.openConnection();
			BufferedReader buffer=new BufferedReader
			(new InputStreamReader(con.getInputStream()));
			String line=null;
			//获取数据
			while((line=buffer.readLine())!=null){
				sb.append(line);
			}
			buffer.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			//连接错误
			e.printStackTrace();
		}
		String var = sb.toString().trim();
		// Without an answer the last range stays.
		if ( var.isEmpty() ) {
			return;
		}
		String [] vars = var.split("\\#");
		mMin = Long.parseLong(vars[0]);
		mMax = Long.parseLong(vars[1]);
		mSec = Long.parseLong(vars[2]);
	}
	
    private String sec2HMS(long sec) {
    	// Gives hours modulo 24 and minutes, unpadded and without seconds, so 43260 becomes
    	// "12:1".
    	long hours = sec/3600%24;
    	long minutes = sec/60%60;
    	
        return hours + ":" + minutes;	    
    }
    private void setPolicy() {
    	// A thread policy applies to the calling thread, here the main thread, so only that
    	// thread's disk and network use is logged.
    	StrictMode.setThreadPolicy(
    			new StrictMode.ThreadPolicy.Builder()
    			.detectDiskReads()
    			.detectDiskWrites()  
    			.detectNetwork()
    			.penaltyLog()
    			.build()); 
    			
    			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder() 
    					.detectLeakedSqlLiteObjects()
    					.penaltyLog()
    					.penaltyDeath()
    					.build());
    }
    private void setFullscreen() {
    	//全屏播放
    	requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 定义全屏参数
    }
    
    /**
     * A pending start is dropped first, so only the latest call plays, TIME_OUT (1000 ms) after
     * it.
     */
    private void recountTimer() {
    	//延时后开始播放
    	if ( mPlay.hasMessages(0) ) {
			mPlay.removeMessages(0);
		}
    	mPlay.sendEmptyMessageDelayed(0, TIME_OUT);
    }
    
    private void setBarval() {
    	// Callable from any thread, since the message is handled on the main thread that created
    	// mUpdate. A pending refresh is replaced rather than queued twice.
    	if ( mUpdate.hasMessages(0) ) {
    		mUpdate.removeMessages(0);
    	}
    	mUpdate.sendEmptyMessage(0);
    }

    
    /**
     * synchronized because the start thread, the mPlay worker and the server thread all rewrite
     * this same file.
     */
    private synchronized void updateContent() {
    	//更新文件
		FileOutputStream output;
		String item;
		try {
			output = openFileOutput("hls.m3u8",Context.MODE_PRIVATE);
			try {
				// The media sequence rises with each write, so each version lists a new segment.
				// For example, mIndex 1360 on the third write gives sequence 3 and the entry
				// hls1360.ts under LOCAL_URL.
				mSeq ++;
				//m3u8内容
				item = "#EXTM3U" + "\n";
				item += "#EXT-X-VERSION:3"+ "\n";
				item += "#EXT-X-TARGETDURATION:10"+ "\n";
				item += "#EXT-X-MEDIA-SEQUENCE:"+ mSeq + "\n";
				// With no #EXT-X-ENDLIST tag this is a live playlist, which an HLS client reloads.
				// That reload is how it picks up the next entry written by processRequest.
				item += "#EXTINF:10"+ ","+ "\n";
				item += LOCAL_URL+ "hls" + mIndex + ".ts"+ "\n";
				output.write(item.getBytes());
				output.flush();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Created on the main thread along with the activity, so its messages run there, and message 1
     * calls playVideo on the thread that owns the views.
     */
    private Handler mPlay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: //播放回放
					// Refreshes the range from the server, off the main thread, before building
					// the playlist; the play itself comes back here as message 1.
					new Thread(new Runnable() {
						@Override
						public void run() {
							httpInfo();
							setBarval();
							updateContent();
							mPlay.sendEmptyMessage(1);
						}
					}).start();
					break;
				case 1:
					playVideo();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private Handler mUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: //进度用时
					// The bar spans the server's range, with max mMax - mMin and progress mIndex -
					// mMin.
					mSeekbar.setMax((int)(mMax - mMin));
					mSeekbar.setProgress((int)(mIndex - mMin));
					mTimetotal.setText(sec2HMS(mSec));
					// Each step behind the newest segment is 10 seconds before mSec. For example,
					// mSec 3600, max 360 and progress 300 give 3600 - 600 = 3000, shown as "0:50".
					long nowTime = mSec - (mSeekbar.getMax() - mSeekbar.getProgress())*10;
					//补齐时间
					if ( nowTime < 0 ) {
						// Wraps back across midnight: -600 % 86400 is -600, plus 86400 gives
						// 85800, shown as "23:50".
						nowTime = nowTime%86400 + 86400;
					}
					mTimenow.setText(sec2HMS(nowTime));
					
					break;
			}
			super.handleMessage(msg);
		}
	};
    
	//本地m3u8
    private void processAccepted() {  
    	// Listens on loopback only, with a backlog of 50, and handles requests one at a time on
    	// this thread. A failing request is caught so the loop goes on. A bind failure, or the
    	// socket closed at onDestroy, ends the thread.
    	Thread t = new Thread(new Runnable() {
    		@Override
    		public void run() {
		    	try {  
		    	 	ServerSocket ss = new ServerSocket(LOCAL_PORT, 50, InetAddress.getByName("127.0.0.1"));
		    	 	mServer = ss;
			    	while (true) {  
			    		Socket s=null;
			    		s=ss.accept();  
			    		try {
			    			// While processRequest waits for a new segment, no other request is
			    			// accepted, and later connections wait in the backlog.
			    			processRequest(s);
			    		} catch (Exception e1) {
			    			e1.printStackTrace();
			    		}  
			    	}  		    		
		    	 } catch (IOException e) {  
		    		e.printStackTrace();  
		    	 }  
    		}
    	});
    	
    	t.start();
    }  
    
    private void processRequest(Socket s) {  
    	try {
    		OutputStream os=null;
       	 	InputStream in=s.getInputStream();
       	 	//缓冲读
       	 	BufferedReader br=new BufferedReader(new InputStreamReader(in)); 
       	 	// Only the request line is read, for example "GET /hls1360.ts HTTP/1.1", and headers
       	 	// are ignored. A null or too-short line throws here, and the exception is caught in
       	 	// processAccepted.
       	 	String line=br.readLine(); 	 

       	 	if(line.substring(0, 3).equalsIgnoreCase("GET")) {
       	 		System.out.println("line:"+line);
    			if(line.contains(".m3u8")){
    				os=s.getOutputStream();
    				//本地文件
    			    File file = new File(getFilesDir()+"/hls.m3u8");
    			    //http
    			    String head = "HTTP/1.1 200 OK\r\n"+"Content-Type: text/html\r\n"
    			    +"Content-Length: " + file.length() + "\r\n\r\n";
    			    // Content-Length is the file size, and the body is the whole file read in one
    			    // go.
    			    os.write(head.getBytes());
    			    try {
    			    	DataInputStream is = new DataInputStream(new FileInputStream(file));
    			    	int len = (int)file.length();
    			    	byte[] bb = new byte[len];
    			    	is.readFully(bb);
    			    	os.write(bb,0,len);
    			    	os.flush();
    			    	// Closing a socket's output stream also closes the socket.
    			    	os.close();
						is.close();
    			    } catch (Exception e) {
    			    	e.printStackTrace();
    			    }
    			}
    			
    			// For "GET /hls1360.ts HTTP/1.1" the path is "hls1360.ts". The digits between
    			// "hls" and ".ts" give mIndex 1360, and the client is sent to SERVER_URL +
    			// "hls1360.ts".
    			if ( line.contains(".ts") ) {
    				//路径
    				String bb = line.split(" ")[1].substring(1);
    				int m = bb.indexOf("hls");
    				int n = bb.indexOf(".ts");
    				mIndex = Long.parseLong(bb.substring(m + 3, n));
    				os = s.getOutputStream();
    				//重定向
    				String message = "HTTP/1.1 301 Moved Permanently\r\n"
    				+ "Date: "+ "\r\n"
    				+ "Server: \r\n"
    				+ "Location: "+SERVER_URL + "hls"+mIndex+".ts" + "\r\n"
    				+ "Connection: close"+"\r\n"
    				+ "Content-Type: text/html\r\n\r\n"; 
    				// The redirect is sent and the socket closed before the wait below, so the
    				// player fetches the segment from the server in the meantime.
    				os.write(message.getBytes());
    				os.flush();
    				os.close();  
    				
    				//更新播放第一个
    				httpInfo();
    				setBarval();
    				
    				// Polls info.txt every 2 seconds until the server has a segment after mIndex.
    				// Only then does the playlist move on to mIndex + 1, for example 1361.
    				while ( mIndex >= mMax ) {
    					try {
    						httpInfo();
    						Thread.sleep(2000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}  
    				}
    				
    				mIndex ++;
    				updateContent();
    			}
    		}
       	 	// For a request that matched neither branch, this also closes the socket.
       	 	in.close();
    	 } catch (IOException e) {
    		e.printStackTrace();
    	 }
    }
    
    private void chkConnection() {
    	new Thread(new Runnable() {   			 
    		@Override
    		public void run() {
    			while ( isConnected() ) {
    				try {
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    			sendBrocast();
        	}
    	}).start();
    }

    //返回是否连接
    private boolean isConnected() {
    	boolean netstate;

    	ConnectivityManager conman = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo networkinfo = conman.getActiveNetworkInfo();
    	if (networkinfo != null) {
    		netstate = networkinfo.isAvailable();
    	} else {
    		netstate = false;
    	}

    	return netstate; //is Connected
    }

    //2秒后发送重启广播
    private void sendBrocast() {
    	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	Intent it = new Intent(RESTART_ACTION);
    	PendingIntent pi = PendingIntent.getBroadcast(this,0,it,1);
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
    }
}
