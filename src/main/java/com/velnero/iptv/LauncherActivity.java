/*
 * Runs the home screen: four tiles (live, VOD, apps, settings) that can be chosen by touch or
 * D-pad, plus a clock, a weather panel, an animated focus frame, an optional scrolling banner and
 * an image slideshow. Three Handler loops on the main thread repost themselves: the clock every
 * minute, the frame every 50 ms and the slideshow every 5 s. Two background threads feed the
 * screen. One fetches weather and then posts the panel update. The other downloads and unzips a
 * picture archive and then refills the slideshow list on the UI thread. focusIndex links key
 * handling, the click handlers and selFocus.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class LauncherActivity extends Activity {
	 LinearLayout barLayout;
	 ImageView focusImage;
	 AbsoluteLayout launcherLayout;
	 /**
	  * Index of the selected tile: 0 live, 1 VOD, 2 apps, 3 settings. The wrap-around in onKeyDown
	  * and the click handlers keep it within 0..3.
	  */
	 int focusIndex = 0;
	 /**
	  * Created by the weather thread. weather0..2 read it on the main thread, and they run only
	  * after that thread posts weatherRunnable.
	  */
	 Weather weather = null;
	 private Handler timeHandler = null;
	 private Runnable timeRunnable = null;
	 private Handler picHandler = null;
	 private Runnable picRunnable = null;
	 private Handler weatherHandler = null;
	 private Runnable weatherRunnable = null;
	 private Handler selHandler = null;
	 private Runnable selRunnable = null;
	 private ArrayList<String> adPicArray = null;
	 /**
	  * temp1 and city are written by the weather thread and shown by weather_now. A non-null city
	  * ends the fetch loop.
	  */
	 private String temp1 = null;
	 private String city = null;
	 private ImageView adpic;
	 private ScrollTextView scrollText = null;
	 private ImageView live_image = null;
	 private ImageView vod_image = null;
	 private ImageView apps_image = null;
	 private ImageView setup_image = null;
	 /**
	  * Position in adPicArray of the picture on screen. It is advanced before each show, so with
	  * three pictures the order is 1, 2, 0, 1 and so on. With one picture it wraps straight back
	  * to 0.
	  */
	 private int adpic_index;
	 /**
	  * Current step of the focus-frame animation, kept in 0..15.
	  */
	 private int sel_index;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    adPicArray = new ArrayList<String>();
		adpic = (ImageView) findViewById(R.id.adpic);
		launcherLayout = (AbsoluteLayout)findViewById(R.id.linearLayout);
		Resources r = this.getResources(); 
		Drawable  launcher_bg = r.getDrawable(R.drawable.launcher_bg);
		launcherLayout.setBackgroundDrawable(launcher_bg);
		barLayout = (LinearLayout)findViewById(R.id.barLayout);
		launcher_bg = r.getDrawable(R.drawable.bar_home);
		barLayout.setBackgroundDrawable(launcher_bg);
		focusImage = (ImageView)findViewById(R.id.sel_image);
		// Puts the frame on tile 0 before any key or click.
		selFocus(focusIndex);
		scrollText = (ScrollTextView) findViewById(R.id.scrolltext);
		scrollText.setText("");
		scrollText.init(getWindowManager());
		// The banner is configured and started only when a scroll text is set. It is placed along
		// the bottom, 1280 wide and 100 high at y 665.
		if (ValidateActivity.tv.scrollText != null) {
			ScrollText(ValidateActivity.tv.scrollText,0,665,1280,100,2.5f,25,"FFFFFF");
		}
		weatherThread();
		// The panel update is only built here. weatherThread posts it once a city has arrived,
		// because weather0..2 read the shared Weather object.
		weatherHandler = new Handler();
		weatherRunnable = new Runnable() {
			@Override
			public void run() {
				weather_now();
				weather0();
				weather1();
				weather2();
			}
		};
		timeHandler = new Handler();
		timeRunnable = new Runnable() {
			@Override
			public void run() {
				// A new Calendar on each tick gives the current local time. MONTH is zero-based,
				// hence the +1, so January shows as 1.
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH)+1;
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				int week = cal.get(Calendar.DAY_OF_WEEK);
				TextView t1 = (TextView)findViewById(R.id.time_text);
				TextView t2 = (TextView)findViewById(R.id.date_text);
				TextView t3 = (TextView)findViewById(R.id.week_text);
				// Zero-padded 24-hour time: 9:05 in the morning shows as 09:05 and 21:05 as 21:05.
				t1.setText(String.format("%02d", hour) +":" + String.format("%02d", minute));
				t2.setText(String.valueOf(year) +"/"+ month +"/"+ day);
				t3.setText(week(week));
				// Reposts itself every 60 s. The first run is scheduled 1 s after onCreate.
				timeHandler.postDelayed(this, 60000);
			}
		};
		timeHandler.postDelayed(timeRunnable, 1000);
		selHandler = new Handler();
		selRunnable = new Runnable() {
			@Override
			public void run() {
				// Steps through frames 0..15 and wraps, so at 50 ms per step one full cycle takes
				// 800 ms.
				sel_index = sel_index + 1;
				if(sel_index > 15)
					sel_index = 0;
				focusImage.setImageResource(getSelId(sel_index));
				selHandler.postDelayed(this, 50);
			}
		};
		selHandler.postDelayed(selRunnable, 50);
		// Seeds the slideshow from pictures unpacked on an earlier run. listFiles returns null
		// when the folder is missing, and the list then stays empty.
		File[] listFile = new File(getFilesDir()+"/adpic/").listFiles();  
		if(listFile != null){
		   	for (File file : listFile) {
	            adPicArray.add(file.getName());
	        }
		}
		picHandler = new Handler();
		picRunnable = new Runnable() {
			@Override
			public void run() {
				// With an empty list nothing is reposted, so the slideshow stays stopped until
				// adPicThread posts it again after reloading the list.
				if (adPicArray.size()>0){
					adpic_index = adpic_index + 1;
					if (adpic_index >= adPicArray.size()) adpic_index = 0;
					String adPic = adPicArray.get(adpic_index);
					System.out.println("adPicArray:"+adPic);
					// Each picture is decoded from the adpic folder by file name when its turn
					// comes.
					Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir()+"/adpic/"+adPic);
					adpic.setImageBitmap(bitmap);
					picHandler.postDelayed(this, 5000);
				}
			}
		};
		picHandler.postDelayed(picRunnable, 100);
		adPicThread();
		live_image = (ImageView)findViewById(R.id.live);
		live_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each click sets focusIndex and moves the frame before acting, so touch and D-pad
				// selection stay in step.
				focusIndex = 0;
				selFocus(0);
				playLive();
			}
		});
		vod_image = (ImageView)findViewById(R.id.vod);
		vod_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				focusIndex = 1;
				selFocus(focusIndex);
				playVod();
			}
		});
		apps_image = (ImageView)findViewById(R.id.apps);
		apps_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				focusIndex = 2;
				selFocus(focusIndex);
				showAppsUI();
			}
		});
		setup_image = (ImageView)findViewById(R.id.setup);
		setup_image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				focusIndex = 3;
				selFocus(focusIndex);
				showSettingUI();
			}
		});
	}
	/**
	 * Fills the first forecast column from the shared Weather object. Only weatherRunnable calls
	 * weather0, weather1 and weather2, after a fetch has finished.
	 */
	private void weather0() {
		TextView t1 = (TextView)findViewById(R.id.weather_text0_0);
		TextView t2 = (TextView)findViewById(R.id.weather_text0_1);
		TextView t3 = (TextView)findViewById(R.id.weather_text0_2);
		TextView t4 = (TextView)findViewById(R.id.weather_text0_3);
		t1.setText(getString(R.string.today1_text));
		t2.setText(weather.getTemp1());
		t3.setText(weather.getWeather1());
		t4.setText(weather.getWind1());
	}
	private void weather1() {
		TextView t1 = (TextView)findViewById(R.id.weather_text1_0);
		TextView t2 = (TextView)findViewById(R.id.weather_text1_1);
		TextView t3 = (TextView)findViewById(R.id.weather_text1_2);
		TextView t4 = (TextView)findViewById(R.id.weather_text1_3);
		t1.setText(getString(R.string.today2_text));
		t2.setText(weather.getTemp2());
		t3.setText(weather.getWeather2());
		t4.setText(weather.getWind2());
	}
	private void weather2() {
		TextView t1 = (TextView)findViewById(R.id.weather_text2_0);
		TextView t2 = (TextView)findViewById(R.id.weather_text2_1);
		TextView t3 = (TextView)findViewById(R.id.weather_text2_2);
		TextView t4 = (TextView)findViewById(R.id.weather_text2_3);
		t1.setText(getString(R.string.today3_text));
		t2.setText(weather.getTemp3());
		t3.setText(weather.getWeather3());
		t4.setText(weather.getWind3());
	}
	private void weather_now() {
		TextView t4 = (TextView)findViewById(R.id.temp1_text);
		TextView t5 = (TextView)findViewById(R.id.space_text);
		t4.setText(temp1);
		t5.setText(city);
	}
	/**
	 * Turns Calendar.DAY_OF_WEEK into a localised day name. Any value outside SUNDAY..SATURDAY
	 * returns null.
	 */
	private String week(int week) {
		String str = null;
		switch(week){
			case Calendar.SUNDAY:
				str = getString(R.string.sunday);
				break;
			case Calendar.MONDAY:
				str = getString(R.string.monday);
				break;
			case Calendar.TUESDAY:
				str = getString(R.string.tuesday);
				break;
			case Calendar.WEDNESDAY:
				str = getString(R.string.wednesday);
				break;
			case Calendar.THURSDAY:
				str = getString(R.string.thursday);
				break;
			case Calendar.FRIDAY:
				str = getString(R.string.friday);
				break;
			case Calendar.SATURDAY:
				str = getString(R.string.saturday);
				break;
		}
		return str;
	}	
	/**
	 * Moves the frame over a tile by absolute position: x 252, 465, 678 or 890 for ids 0..3, all
	 * at y 567. Any other id keeps the current position but still reapplies the params.
	 */
	private void selFocus(int id){
		AbsoluteLayout.LayoutParams  layoutPara = (AbsoluteLayout.LayoutParams) focusImage.getLayoutParams();
		switch(id){
			case 0:
				layoutPara.x = 252;
				layoutPara.y = 567;
				break;
			case 1:
				layoutPara.x = 465;
				layoutPara.y = 567;
				break;
			case 2:
				layoutPara.x = 678;
				layoutPara.y = 567;
				break;
			case 3:
				layoutPara.x = 890;
				layoutPara.y = 567;
				break;
		}
		focusImage.setLayoutParams(layoutPara);
	}
	/**
	 * Picks the live player from live_panal. 2 opens VideoActivity. 1 opens VideoMiniActivity for
	 * the two custom values tested below and VideoGeminiActivity for any other. 0 and every other
	 * value open VideoNoActivity.
	 */
	private void playLive() {
		Intent intent = new Intent();
		if(ValidateActivity.tv.live_panal == 0){
			 intent.setClass(LauncherActivity.this, VideoNoActivity.class);
		}else if(ValidateActivity.tv.live_panal == 1){
			if(ValidateActivity.tv.custom().equals("chuangshi")||ValidateActivity.tv.custom().equals("chuangshi-v2")){
				intent.setClass(LauncherActivity.this, VideoMiniActivity.class);
			}else{
				intent.setClass(LauncherActivity.this, VideoGeminiActivity.class);
			}
		}else if(ValidateActivity.tv.live_panal == 2){
			 intent.setClass(LauncherActivity.this, VideoActivity.class);
		}else{ 
			 intent.setClass(LauncherActivity.this, VideoNoActivity.class);
		}
		startActivity(intent); 
	}
	private void playVod() {
		// Opens VodActivity with a first listing query in which every filter and the page are 0.
		// The path travels as the epg_url extra.
		String url = "vod4.php?type=0&id=0&mtype=0&year=0&area=0&page=0";
		Intent intent = new Intent();
		intent.putExtra("epg_url",url);
		intent.setClass(LauncherActivity.this, VodActivity.class);
		startActivity(intent);
	}
	/**
	 * Places and styles the banner before restarting it. Size, speed and colour are applied before
	 * setText and init, and startScroll runs last so it picks up the new settings.
	 */
	private void ScrollText(String str,int x,int y,int w, int h,float speed,int size,String color) {
		System.out.println("ScrollText:"+x+","+y+","+w+","+h);
		scrollText.setVisibility(View.VISIBLE);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) scrollText.getLayoutParams();
		lp.x = x;
		lp.y = y;
		lp.width = w;
		lp.height = h;
		scrollText.setLayoutParams(lp);
		scrollText.setTextSize(size);
		scrollText.speedScroll(speed);
		scrollText.setColor(color);
		scrollText.setText(str);
		scrollText.init(getWindowManager());
		scrollText.startScroll();
	}
	/**
	 * Fetches weather off the main thread. Only after the loop has produced a city is the panel
	 * update posted to the main thread, 500 ms later.
	 */
	private void weatherThread() {
		new Thread(new Runnable() {
			public void run() {
				weather = new Weather();
				// Fetches again with no delay until a city is returned. temp1 and city come from
				// the same successful fetch.
				while(city == null){
				weather.getWeatherJson("101280101");  //广州lid=101280101
				temp1 = weather.getTemp1();
				city = weather.getCity();
				}
				System.out.println("weather temp1:"+temp1);
				weatherHandler.postDelayed(weatherRunnable, 500);
			}
		}).start();
	}
	/**
	 * Returns at once when fileIsExists reports the archive named by adPic already in the files
	 * dir. Otherwise it deletes old pic-*.zip archives and downloads the new one. If the file then
	 * exists, it clears the adpic folder, stops the slideshow, unpacks the archive and reloads the
	 * list.
	 */
	private void adPicThread() {
		new Thread(new Runnable() {
			public void run() {
					if(ValidateActivity.tv.fileIsExists(getFilesDir()+"/"+ValidateActivity.tv.adPic)){
						return;
					}
					try {
						File[] fileArr = new File(getFilesDir().toString()).listFiles();
						for (File file : fileArr) {
							String fileNames = file.getName();
							// Only names that start with pic- and end with .zip are removed, e.g.
							// pic-1.zip but not pic-1.png.
							if (fileNames.startsWith("pic-")
									&& fileNames.endsWith(".zip")) {
								file.delete();
							}
						}
						// The URL is MGplayer.epg plus /images/ plus the archive name. An
						// IOException is only printed, and the existence check below decides
						// whether to go on.
						ValidateActivity.tv.downloadFile(MGplayer.epg+"/images/"+ValidateActivity.tv.adPic,getFilesDir()+"/"+ValidateActivity.tv.adPic);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(ValidateActivity.tv.fileIsExists(getFilesDir()+ "/" + ValidateActivity.tv.adPic)){
						try {
							ValidateActivity.tv.deleteFolderFile(getFilesDir()+ "/adpic", true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Removing the pending slideshow step stops it from loading names from the
						// folder being replaced. It is posted again once the new list is in place.
						picHandler.removeCallbacks(picRunnable);
						Unzip.unZip(getFilesDir()+ "/" + ValidateActivity.tv.adPic,getFilesDir().toString());
					    // The archive must unpack to an adpic folder under the files dir, because
					    // the list is read back from there. Without one the slideshow is left empty.
					    final File[] listFile = new File(getFilesDir()+"/adpic").listFiles();
					    // The list is refilled on the UI thread, where the slideshow reads it.
					    picHandler.post(new Runnable() {
					    	public void run() {
					    		adPicArray.clear();
					    		// Starting from 0 means the first picture after a reload is index
					    		// 1 when there are two or more, because the runnable advances
					    		// before it shows.
					    		adpic_index = 0;
					    		if (listFile != null) {
					    			for (File file : listFile) {
					    				adPicArray.add(file.getName());
					    			}
					    		}
					    		picHandler.postDelayed(picRunnable, 100);
					    	}
					    });
					}
			}
		}).start();
	}
	/**
	 * Maps a frame step 0..15 to the drawables sel0..sel15. Any out-of-range step falls back to
	 * sel0.
	 */
	private int getSelId(int id) {
		switch(id){
			case 0:
				id = R.drawable.sel0;
				break;
			case 1:
				id = R.drawable.sel1;
				break;
			case 2:
				id = R.drawable.sel2;
				break;
			case 3:
				id = R.drawable.sel3;
				break;
			case 4:
				id = R.drawable.sel4;
				break;
			case 5:
				id = R.drawable.sel5;
				break;
			case 6:
				id = R.drawable.sel6;
				break;
			case 7:
				id = R.drawable.sel7;
				break;
			case 8:
				id = R.drawable.sel8;
				break;
			case 9:
				id = R.drawable.sel9;
				break;
			case 10:
				id = R.drawable.sel10;
				break;
			case 11:
				id = R.drawable.sel11;
				break;
			case 12:
				id = R.drawable.sel12;
				break;
			case 13:
				id = R.drawable.sel13;
				break;
			case 14:
				id = R.drawable.sel14;
				break;
			case 15:
				id = R.drawable.sel15;
				break;
			default:
				id = R.drawable.sel0;
				break;
		}
		return id;
	}
	private void showAppsUI() {
		Intent intent = new Intent();
		intent.setClass(LauncherActivity.this, AppsActivity.class);
		startActivity(intent);
	}
	private void showSettingUI() {
		// The settings tile opens the system Wi-Fi settings, while the menu's network item opens
		// the wireless settings.
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}
	/**
	 * Left and right wrap focusIndex over 0..3, so left from 0 gives 3 and right from 3 gives 0.
	 * Centre or enter opens the focused tile. Every key, handled or not, is still passed to the
	 * superclass, so keys such as Back keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				focusIndex--;
				if(focusIndex < 0) focusIndex = 3;
				selFocus(focusIndex);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				focusIndex++;
				if(focusIndex > 3) focusIndex = 0;
				selFocus(focusIndex);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if(focusIndex == 0){
					playLive();
				}else if(focusIndex == 1){
					playVod();
				}else if(focusIndex == 2){
					showAppsUI();
				}else if(focusIndex == 3){
					showSettingUI();
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * onOptionsItemSelected switches on these item ids 0..3, so a changed id here has to be
	 * changed there too.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0,
				getString(R.string.setting)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 1, 1,
				getString(R.string.net)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 2, 2,
				getString(R.string.update2)).setIcon(R.drawable.setting);
		menu.add(Menu.NONE, 3, 3,
				getString(R.string.about)).setIcon(R.drawable.about);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Returns true for every item, including ids the switch does not handle.
	 */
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
		intent.setClass(LauncherActivity.this, SetupActivity.class);
		startActivity(intent);
	}
	private void networkActivity() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		startActivity(intent);
	}
	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(LauncherActivity.this, UpdateActivity.class);
		startActivity(intent);
	}
	private void aboutActivity() {
		Intent intent = new Intent();
		intent.setClass(LauncherActivity.this, AboutActivity.class);
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		// The clock, focus frame and slideshow repost themselves: they stop with the screen.
		timeHandler.removeCallbacks(timeRunnable);
		selHandler.removeCallbacks(selRunnable);
		picHandler.removeCallbacks(picRunnable);
		super.onDestroy();
	}
}
