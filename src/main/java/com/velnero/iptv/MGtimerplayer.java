package com.velnero.iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class MGtimerplayer 
{
	/**
	 * Supplies the files directory where table.dat is looked for.
	 */
	private Context context;
	/**
	 * LOCAL_URL is built from this value when the object is created, so changing the port later
	 * does not change LOCAL_URL.
	 */
	private int LOCAL_PORT = 8893;
	private String LOCAL_URL = "http://127.0.0.1:"+LOCAL_PORT+"/";
	/**
	 * Set by setVideo and always ends in "/"; base for info.dat, table.dat and the segment
	 * redirects.
	 */
	private String SERVER_URL = null;
	/**
	 * Delay in milliseconds before a rewind or forward is turned into a real seek.
	 */
	private int TIME_OUT = 1000;
	/**
	 * Current segment index; written by the accept thread in processRequest and by the main
	 * thread, hence volatile.
	 */
	private volatile long mIndex = 0;
	/**
	 * Media sequence number, raised on every playlist rewrite.
	 */
	private long mSeq = 0;
	/**
	 * mMin, mMax, mSSec and mSec hold fields 0 to 3 of info.dat; mSec is a millisecond time taken
	 * as the time of index mMax, one index being 180 seconds.
	 */
	private long mMin = 0;
	private long mMax = 0;
	private long mSSec = 0;
	private long mSec = 0;
	private boolean processAccepted_init = false;
	private VideoView videoPlayer = null;
	/**
	 * Set false to make a waiting segment request give up; isStarted also reports it.
	 */
	private volatile boolean whileAccept = true;
	/**
	 * The connection the accept thread is serving now; stop paths close it.
	 */
	private Socket socket = null;
	private ServerSocket server = null;
	/**
	 * Lines of table.dat after ValidateActivity.tv.j2; lookups split them on "#@#", with field 1
	 * an index and field 3 a millisecond time.
	 */
	private ArrayList<String> timeList = null;
	/**
	 * Ends both the accept loop and the 180-second tick.
	 */
	private volatile boolean uninit = false;
	private boolean stopAccepted = false;
	long startMili = 0;
	long endMili = 0;
	long startIndex = 0;
	/**
	 * Index treated as the shown playback position; it grows by one every 180 seconds and seeks
	 * set it.
	 */
	long startOffset = 0;
	Thread thread_processRequest = null;
	String CPUID = null;
	String MAC = null;
	private Handler mHandler = new Handler();
	/**
	 * Message 0 is a debounced seek, 2 carries its looked-up index and 1 replays the playlist.
	 */
	private Handler mPlay=new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// The index lookup can ask the server, so it runs off the main thread and
					// comes back here as message 2.
					new Thread(new Runnable()
					{
						public void run()
						{
							mPlay.obtainMessage(2, Long.valueOf(FRIndex())).sendToTarget();
						}
					}).start();
					break;
				// A negative index means the lookup failed and playback is left as it is; that
				// return also skips super.handleMessage.
				case 2:
					long findex = (Long) msg.obj;
					if(findex >= 0)
					{
						mIndex = findex;
						startOffset = mIndex;
						// Stopping first lets a waiting segment request end before the playlist is
						// rewritten and reloaded.
						stopVideo();
						updateM3u8Playlist();
						playVideo();
					}
					else
						return;
					break;
				case 1:
					replayVideo();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	public void gemini_player_init(Context context,VideoView mVideoPlayer,String cpuid,String mac)
    {
		this.context = context;
		timeList = new ArrayList<String>();
		videoPlayer = mVideoPlayer;
		CPUID = cpuid;
		MAC = mac;
		uninit = false;
		// A runnable left from an earlier init stops, so the offset does not advance twice.
		mHandler.removeCallbacksAndMessages(null);
		Runnable mRunnable = new Runnable()
		{
			public void run()
			{
				// One step per 180 seconds matches the 180 seconds per index used by FRIndex and
				// gemini_player_mIndexTime.
				startOffset++;
				if(!uninit)
					mHandler.postDelayed(this, 180000);
			}
		};
		mHandler.postDelayed(mRunnable, 180000);
		processAccepted();
    }
	
	/**
	 * Returns false when the address cannot be resolved or info.dat cannot be read; otherwise it
	 * plays from the newest index, mMax.
	 */
	public boolean gemini_player_start(String url,String id)
	{
		boolean started = false;
		if(timeList != null)
			timeList.clear();
		// url must contain "://", "?" and "=", since turnUrl indexes the pieces of each split.
		String nurl = turnUrl(url,id,MAC,CPUID);
		System.out.println("nurl = " + nurl);
		if(nurl != null)
		{
			setVideo(nurl);
			if(httpInfo())
			{
				mIndex = mMax;
				startOffset = mIndex;
				updateM3u8Playlist();
				playVideo();
				started = true;
			}
		}
		return started;
	}
	
	/**
	 * Stops the player and the current connection but keeps the server socket, so start can be
	 * called again; the 200 ms sleep gives a waiting request, which checks every 5 ms, time to see
	 * whileAccept false.
	 */
	public void gemini_player_exit()
	{
		whileAccept = false;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(timeList != null)
			timeList.clear();
		if(videoPlayer.isPlaying())
		{
			videoPlayer.stopPlayback();
			videoPlayer.pause();
		}
		if(socket != null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closing the server makes a blocked accept throw IOException, which ends the accept thread.
	 */
	public void gemini_player_uninit()
	{
		if(timeList != null)
			timeList.clear();
		whileAccept = false;
		uninit = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(socket != null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(server != null)
		{
			try {
				server.close();
				server = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(thread_processRequest != null)
		{
			thread_processRequest.interrupt();
		}
	}
	
	/**
	 * Steps back one index, clamped to mMin, and restarts the one-second timer, so quick presses
	 * add up into one seek; with mIndex 100 and mMin 98, two presses give 98.
	 */
	public void gemini_player_rewind()
	{
		System.out.println("===gemini_player_rewind===:"+mIndex+"#"+mMax);
		if(mIndex >= mMin)
		{
			mIndex--;
			if(mIndex <= mMin)
			{
				mIndex = mMin;
			}
			startOffset = mIndex;
			recountTimer();
		}
	}
	
	/**
	 * Steps forward one index, clamped to mMax, with the same debounce as rewind.
	 */
	public void gemini_player_forward()
	{
		System.out.println("===gemini_player_forward===:"+mIndex+"#"+mMax);
		if(mIndex <= mMax)
		{
			mIndex++;
			if(mIndex >= mMax)
			{
				mIndex = mMax;
			}
			startOffset = mIndex;
			recountTimer();
		}
	}
	
	/**
	 * playbackDate is "yyyy-MM-dd|HH:mm"; returns the matching index, or -1 when the address
	 * cannot be resolved or the index is above the mMax last read.
	 */
	public long gemini_player_playback(String playbackDate,String url,String id)
	{
		long time = -1;
		String nurl = turnUrl(url,id,MAC,CPUID);
		System.out.println("nurl = " + nurl);
		if(nurl != null)
		{
			setVideo(nurl);
			time = getIndex(playbackDate);
			System.out.println("===gemini_player_playback==="+time);
			if(time > mMax)
				time = -1;
		}
		return time;
	}
	
	/**
	 * A time of 0 is rejected as well as negative values and values above mMax.
	 */
	public void gemini_player_playback_start(long time,String url,String id)
	{
		// isStarted returns whileAccept, so after a stop this runs start again.
		if(!isStarted())
			gemini_player_start(url,id);
		System.out.println("===gemini_player_playback==="+time);
		if(time>0 && time<=mMax)
		{
			mIndex = time;
			startOffset = mIndex;
			stopVideo();
			updateM3u8Playlist();
			playVideo();
		}
	}
	
	public void gemini_player_replay()
	{
		playVideo();
	}
	
	/**
	 * Turns startOffset into a time by taking 180 s per index off mSec: with mMax 500, startOffset
	 * 498 and mSec T, the date is T minus 360000 ms, then resolved by getIndex.
	 */
	private long FRIndex()
	{
		long index = -1;
		String date = fromLongToYearNoSecondString(mSec - ((mMax-startOffset)*180*1000));
		System.out.println("===FRIndex==="+date);
		index = getIndex(date);
		return index;
	}
	
	private String turnUrl(String url,String id,String mac,String cpuid)
	{
		String nurl = null;
		String[] urls_1 = url.split("://");
		System.out.println("===urls_1[1]==="+urls_1[1]);
		String[] urls_2 = urls_1[1].split("\\?");
		String[] urls_3 = urls_2[1].split("=");
		nurl = "http://"+urls_2[0]+"/admin/distribution_get.php?"+"id="+id+"&mac="+mac+"&cpuid="+cpuid;
		nurl = ValidateActivity.tv.sendServerCmd(nurl);
		int x = nurl.indexOf("geminiurl#");
		int y = nurl.indexOf("#geminiurl");
		// 10 is the length of "geminiurl#", so y-(x+10) is the length of the text between the
		// markers.
		if(x >= 0 && y > 0 && y-(x+10) >= 7)
		{
			nurl = nurl.substring(x+10, y);
			nurl = "http://"+nurl+"/"+urls_3[1];
		}
		else
		{
			nurl = null;
		}
		return nurl;
	}
	
	private boolean isStarted()
	{
		return whileAccept;
	}
	
	/**
	 * Sets whileAccept true so segment requests advance again; the player then asks the proxy for
	 * hls.m3u8.
	 */
	private void playVideo()
	{
		System.out.println("===playVideo()===");
		whileAccept = true;
		if(videoPlayer != null)
		{
			String path = LOCAL_URL+"hls.m3u8";
			System.out.println("===playVideo()===:"+path);
			if(videoPlayer.isPlaying())
			{
				videoPlayer.stopPlayback();
				videoPlayer.pause();
			}
			videoPlayer.setVideoPath(path);
			// On this chip the calling thread waits 1.5 s between setting the path and starting.
			if(ValidateActivity.tv.getCpuName().equals("HI3716M"))
			{
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			videoPlayer.start();
		}
	}
	
	/**
	 * Acts only when the player is not playing: closes the current connection so the accept loop
	 * moves on, then reloads the local playlist.
	 */
	private void replayVideo()
	{
		System.out.println("===replayVideo()===");
		if(videoPlayer != null && !videoPlayer.isPlaying())
		{
			String path = LOCAL_URL+"hls.m3u8";
			System.out.println("===replayVideo()===:"+path);
			whileAccept = false;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(socket != null)
			{
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			videoPlayer.pause();
			videoPlayer.setVideoPath(path);
			videoPlayer.start();
		}
	}
	
	/**
	 * The 200 ms sleep lets a waiting segment request notice whileAccept is false before its
	 * socket is closed.
	 */
	private void stopVideo()
	{
		whileAccept = false;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(videoPlayer != null && videoPlayer.isPlaying())
		{
			videoPlayer.stopPlayback();
			videoPlayer.pause();
		}
		if(socket != null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * url must contain "://", or gurl stays null and endsWith throws.
	 */
	private void setVideo(String url)
	{
		String gurl = null;
		String[] urls = url.split("://");
		if(urls.length > 1)
		{
			gurl = "http://"+urls[1];
		}
		if(!gurl.endsWith("/"))
		{
			gurl += "/";
		}
		SERVER_URL = gurl;
		System.out.println("===SERVER_URL==="+SERVER_URL);
	}
	
	public long gemini_player_mMax()
	{
		return mMax;
	}
	
	public long gemini_player_mMin()
	{
		return mMin;
	}
	
	public long gemini_player_mIndex()
	{
		return mIndex;
	}
	
	public long gemini_player_mSec()
	{
		return mSec;
	}
	
	public long gemini_player_mSSec()
	{
		return mSSec;
	}
	
	/**
	 * Millisecond time of startOffset, with mSec cut to whole seconds: mSec 1000500, mMax 10 and
	 * startOffset 8 give (1000 - 360) * 1000 = 640000.
	 */
	public long gemini_player_mIndexTime()
	{
		long time = gemini_player_mSec()/1000 - (gemini_player_mMax()-startOffset)*180;
		return time*1000;
	}
	
	public long gemini_player_mIndexOffset()
	{
		return startOffset;
	}
	
	/**
	 * Hours wrap at 24 and seconds are dropped: 3725 gives "01:02".
	 */
	public String sec2HMS(long s)
	{
		long h = (s/3600)%24;
		long m = (s/60)%60;
		String string = String.format("%02d", h)+":"+String.format("%02d", m);
		return string;
	}
	
	/**
	 * Treats s as milliseconds and returns only "HH:mm" in the default time zone.
	 */
	public String sec2YMDHMS(long s)
	{
		return fromLongToDateString(s);
	}
	
	/**
	 * Joins the lines of info.dat with no separator and splits the ValidateActivity.tv.j2 result
	 * on "#@#"; four or more fields fill mMin, mMax, mSSec and mSec, otherwise false is returned
	 * and they keep their old values.
	 */
	private boolean httpInfo()
	{
		boolean httpInfo = false;
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			URL url = new URL(SERVER_URL+"/info.dat");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			try (BufferedReader buffer = new BufferedReader(new InputStreamReader(con.getInputStream())))
			{
				while ((line = buffer.readLine()) != null)
				{
					sb.append(line);
				}
			}
			line = sb.toString().trim();
			if(!line.isEmpty())
			{
				String[] vars = ValidateActivity.tv.j2(line).split("#@#");
				if(vars.length >= 4)
				{
					mMin = Long.parseLong(vars[0]);
					mMax = Long.parseLong(vars[1]);
					mSSec = Long.parseLong(vars[2]);
					mSec = Long.parseLong(vars[3]);
					httpInfo = true;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return httpInfo;
	}
	
	/**
	 * Restarting the timer means only the last of several quick seeks fires.
	 */
	private void recountTimer()
	{
		if(mPlay.hasMessages(0))
			mPlay.removeMessages(0);
		mPlay.sendEmptyMessageDelayed(0, TIME_OUT);
	}
	
	/**
	 * Called from the accept thread when serving the playlist fails; the replay then runs on the
	 * handler's thread.
	 */
	private void sendReplay()
	{
		if(mPlay.hasMessages(1))
			mPlay.removeMessages(1);
		mPlay.sendEmptyMessage(1);
	}

	private void setBarval()
	{
	}
	
	/**
	 * Clears timeList and walks table.dat in 16 KB windows of a read-only mapping; each window
	 * only goes to a Scanner that is printed and closed, so timeList stays empty.
	 */
	public void readResource()
	{
		int len = 16*1024;
		timeList.clear();
		File file = new File(context.getFilesDir() +"/"+"table.dat");
		long fl = file.length();
		try
		{
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			FileChannel f  = raf.getChannel();
			MappedByteBuffer b = f.map(FileChannel.MapMode.READ_ONLY, 0, fl);
			byte bb[] = new byte[len];
			for(int i=0;i<fl;i=i+len)
			{
				if(fl-i >= len)
				{
					for(int ii=0;ii<len;ii++)
					{
						bb[ii] = b.get(i+ii);
					}
				}
				else
				{
					for(int iii=0;iii<fl-i;iii++)
					{
						bb[iii] = b.get(i+iii);
					}
				}
				Scanner scan = new Scanner(new ByteArrayInputStream(bb));
				System.out.print("treadResource finish" + scan.toString());
				scan.close();
			}
			raf.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the local table.dat as GB2312, one ValidateActivity.tv.j2 result per line; without the
	 * file timeList stays empty.
	 */
	private void file2list()
	{
		InputStreamReader input;
		try
		{
			timeList.clear();
			if((new File(context.getFilesDir() +"/"+"table.dat")).exists())
			{
				input = new InputStreamReader(new FileInputStream(context.getFilesDir() +"/"+"table.dat"),"GB2312");
				BufferedReader buffer = new BufferedReader(input);
				String line = "";
				while (true)
				{
					line = buffer.readLine();
					if(line == null)
						break;
					timeList.add(ValidateActivity.tv.j2(line));
				}
				System.out.println("===httpInfo2() length===" + timeList.size());
				buffer.close();
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Refills timeList from the server's table.dat in the platform charset; on an I/O error, lines
	 * read so far stay.
	 */
	private void httpInfo2()
	{
		timeList.clear();
		try
		{
			URL url = new URL(SERVER_URL + "/table.dat");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = "";
			while (true)
			{
				line = buffer.readLine();
				if(line == null)
					break;
				timeList.add(ValidateActivity.tv.j2(line));
			}
			System.out.println("===httpInfo2() length===" + timeList.size());
			buffer.close();
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The index is zero-padded to 16 digits, so 42 looks for "0000000000000042#"; the first line
	 * holding it gives its second "#"-separated field, else null.
	 */
	private String getTimelistTimer(int index)
	{
		String findex = String.format("%016d", index);
		for(int i=0;i<timeList.size();i++)
		{
			String ltext = timeList.get(i);
			if(ltext.contains(findex+"#"))
			{
				String[] ltexts = ltext.split("#");
				if(ltexts.length >= 2)
				{
					return ltexts[1];
				}
			}
		}
		return null;
	}
	
	/**
	 * Picks the entry whose time is nearest the date, then moves its index by whole 180-second
	 * steps: an entry 7 minutes later than the date gives index minus 2, one 6 minutes earlier
	 * gives index plus 2, clamped to mMax.
	 */
	private long getTimelistIndex(String date)
	{
		String[] dates = date.split("\\|");
		if(dates.length < 2)
			return -1;
		String[] times = dates[1].split(":");
		if(times.length < 2)
			return -1;
		long f_tl_date = fromDateStringToLong(dates[0]+" "+dates[1]+":"+"00");
		long betweenTime = -1;
		long tl_index = -1;
		// With an empty list betweenTime stays -1, so the result is -1 and getIndex refetches the
		// table.
		for(int i=0;i<timeList.size();i++)
		{
			String ltext = timeList.get(i);
			String[] ltexts = ltext.split("#@#");
			long s_tl_date = Long.parseLong(ltexts[3]);
			long between = s_tl_date - f_tl_date;
			System.out.println("===between===:"+fromLongToYearString(s_tl_date)+":"+fromLongToYearString(f_tl_date)+":"+between);
			if(Math.abs(between) < Math.abs(betweenTime) || betweenTime == -1)
			{
				betweenTime = between;
				tl_index = Long.parseLong(ltexts[1]);
			}
		}
		System.out.println("===betweenTime===:"+betweenTime);
		if(betweenTime >= 0)
		{
			// The division drops part steps, so a gap under 180 seconds leaves the index
			// unchanged.
			tl_index -= (int)Math.abs(betweenTime/(180*1000));
			if(tl_index < 0)
				tl_index = 0;
		}
		else
		{
			tl_index += (int)Math.abs(betweenTime/(180*1000));
			// mMax is refreshed before clamping, since a later index may have been published since
			// the last read.
			httpInfo();
			if(tl_index > mMax)
				tl_index = mMax;
		}
		return tl_index;
	}
	
	/**
	 * Looks in the cached table first and downloads it once more only on a miss.
	 */
	private String getTimer(int index)
	{
		String timer = getTimelistTimer(index);
		if(timer == null)
		{
			httpInfo2();
			timer = getTimelistTimer(index);
		}
		return timer;
	}
	
	/**
	 * A negative result triggers one download of the table and one retry.
	 */
	private long getIndex(String date)
	{
		long index = getTimelistIndex(date);
		System.out.println("===getIndex()===:"+index);
		if(index <= -1)
		{
			httpInfo2();
			index = getTimelistIndex(date);
		}
		return index;
	}
	
	public static void downloadFile(String str,String save) throws IOException
	{
		System.out.println("str:"+str+" !save:"+save);
		String path = "";
		if(save.startsWith("file://"))
			save = save.substring(7);
		String[] pasts = save.split("/");
		for(int i=0;i<pasts.length-1;i++)
		{
			path += pasts[i]+"/";
		}
		String fileName = pasts[pasts.length-1];
		System.out.println("path:"+path+"#fileName:"+fileName);
		{
			URL myURL = new URL(str);
			URLConnection conn = myURL.openConnection();
			
			conn.connect();
			int fileSize = conn.getContentLength();
			if (fileSize > 0)
			{
				InputStream is = conn.getInputStream();
				if (is == null)
					System.out.println("WGET DOWN " + "NULL");
				System.out.println("WGET " + "1");
				File myTempFile = new File(path + fileName);
				// 把数据存入路径+文件名
				FileOutputStream fos = new FileOutputStream(myTempFile);
				byte buf[] = new byte[1024];
				do
				{
					int numread = is.read(buf);
					if (numread <= 0)
					{
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				fos.close();
				is.close();
			}
		}
	}
	
	/**
	 * Parses in the default time zone and gives -1 when parsing fails.
	 */
	private long fromDateStringToLong(String inVal)
	{
		Date date = null; // 定义时间类型
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			date = inputFormat.parse(inVal); // 将字符型转换成日期型
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return date==null?-1:date.getTime(); // 返回毫秒数
	}
	
	private String fromLongToDateString(long time)
	{
		Date currentTime = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	private String fromLongToYearString(long time)
	{
		Date currentTime = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	private String fromLongToYearNoSecondString(long time)
	{
		Date currentTime = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd|HH:mm");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
	
	/**
	 * Writes one entry pointing at the local hls<mIndex>.ts, so the segment request also comes to
	 * the proxy; without EXT-X-ENDLIST the player keeps reloading the playlist, and the rising
	 * sequence marks each entry as new.
	 */
	private void updateM3u8Playlist()
	{
		FileOutputStream  fos;
        try {
                fos = ValidateActivity.tv._this.openFileOutput("hls.m3u8", Context.MODE_WORLD_READABLE);
                try {
                	mSeq++;
                	String m3u8Str = "#EXTM3U\n"+
                			"#EXT-X-VERSION:3\n"+
                			"#EXT-X-TARGETDURATION:10\n"+
                			"#EXT-X-MEDIA-SEQUENCE:"+mSeq+
                			"\n#EXTINF:10,\n"+LOCAL_URL+"hls"+mIndex+".ts\n";
                        fos.write(m3u8Str.getBytes());
                        fos.flush();
                        
                        fos.close();
                } catch (IOException e1) {
                        e1.printStackTrace();
                }
        } catch (FileNotFoundException e1) {
                e1.printStackTrace();
        }
	}
	
	/**
	 * Serves one connection at a time; a segment request can wait a long time, delaying the next
	 * request, and an IOException from bind or accept ends the thread.
	 */
	private void processAccepted()
	{
		thread_processRequest = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					server = new ServerSocket(LOCAL_PORT);
					while (!uninit)
					{
						if(server != null)
						{
							socket = server.accept();
						}
						if(socket != null)
						{
							processRequest(socket);
							socket.close();
							socket=null;
						}
						System.out.println("===thread_processRequest()===");
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
		});
		thread_processRequest.start();
	}
	
	/**
	 * Reads only the request line; a line of 4 characters or fewer is ignored.
	 */
	private void processRequest(Socket socket)
	{
		try
		{
			InputStream is = socket.getInputStream();
			String path = new BufferedReader(new InputStreamReader(is)).readLine();
			String line = path;
			if (path == null || path.length() <= 4)
				return;
			System.out.println("line:"+line);
			if(line!=null&&line.length()>4&&line.substring(0, 3).equalsIgnoreCase("GET"))
			{
				if(line.contains(".m3u8"))
				{
					try
					{
						OutputStream os = socket.getOutputStream();
						File file = new File(ValidateActivity.tv._this.getFilesDir() + "/hls.m3u8");
						// Content-Length is the file length, so the player reads the whole
						// playlist.
						String resp = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + file.length() + "\r\n\r\n";
						os.write(resp.getBytes());
						DataInputStream dis = new DataInputStream(new FileInputStream(file));
						byte[] buff = new byte[(int) file.length()];
						dis.readFully(buff);
						dis.close();
						os.write(buff);
						os.flush();
						os.close();
					} catch (Exception e)
					{
						e.printStackTrace();
						sendReplay();
					}
				}
				if (line.contains(".ts"))
				{
					// "GET /hls123.ts HTTP/1.1" gives "hls123.ts", so the index parsed is 123.
					String[] bbStr = line.split(" ");
					String bb = bbStr[1].substring(1);
					int m = bb.indexOf("hls");
					int n = bb.indexOf(".ts");
					mIndex = Long.parseLong(bb.substring(m + 3, n));
					System.out.println("===processRequest===:"+mIndex+"#"+mMax);
					OutputStream os = socket.getOutputStream();
					// The player is sent on to SERVER_URL + "hls123.ts" and the connection is
					// closed.
					String resp = 
							"HTTP/1.1 301 Moved Permanently\r\n" +
                            "Date: \r\n" +
                            "Server: \r\n" +
                            "Location: "+SERVER_URL+"hls"+mIndex+".ts"+
                            "\r\n" +
                            "Connection: close\r\n" +
                            "Content-Type: text/html\r\n\r\n";
					os.write(resp.getBytes());
					os.flush();
					os.close();
					// The wait polls info.dat about every 2 seconds (400 sleeps of 5 ms) until
					// mMax passes the requested index, leaving early without advancing once
					// whileAccept turns false.
					httpInfo();
					// wait until the server has published segments beyond the current index
					while (mIndex >= mMax)
					{
						try
						{
							System.out.println("processRequest wait "+mIndex+" "+mMax);
							httpInfo();
							for(int ii=0;ii<400;ii++)
							{
								if(whileAccept==false)
								{
									is.close();
									return;
								}
								Thread.sleep(5);
							}
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Moves the playlist to the next index so the player's next reload asks for
					// the following segment.
					if (whileAccept)
					{
						mIndex++;
						updateM3u8Playlist();
					} 
				}
			}
			is.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
