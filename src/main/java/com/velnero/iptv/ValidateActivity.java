/*
 * Starts the IPTV front end. On create it records a device number once, reads the stored portal
 * address, sets up the shared player and starts a background device check. It then either sends a
 * direct stream address straight to a video activity or loads the portal page in a full-screen
 * WebView. The page controls the app through the PluginInterface bridge, registered as
 * "Authentication": it reads and writes the "data" and "myconfig123" preferences, pushes channels
 * and settings into the shared MGplayer, and asks for dialogs, page loads and other activities.
 * Bridge calls that touch views go through wHandler or runOnUiThread, and the device check reports
 * back through rHandler with codes 88 and 89.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.forcetech.android.ForceTV;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

public class ValidateActivity extends Activity {
	/**
	 * Shared player instance, replaced on every onCreate; the bridge and other activities read and
	 * write its fields.
	 */
	public static MGplayer tv = null;

	/**
	 * Set from the page by CTCVersion and stays -1 until the page reports; current_version is what
	 * CTCGetVersion hands back to the page.
	 */
	static int net_version = -1;
	static int current_version = 8;

	/**
	 * Filled from the default display's metrics in onCreate; -1 means onCreate has not run yet.
	 */
	static int screenHeight = -1;
	static int screenWidth = -1;

	/**
	 * Default portal address, overwritten in onCreate with tv.epg().
	 */
	static String home_url = "http://portal.example:8800/iptv/Ranger/";
	/**
	 * CTCLoaded sets this to 0 when the page reports it has finished loading.
	 */
	static private int load_timeout = -1;
	/**
	 * Three default tip strings from resources, replaced as a set by CTCLoadTip.
	 */
	static ArrayList<String> tips = null;
	static ArrayList<String> channels = null;
	/**
	 * One ProgressDialog per onCreate, shared by wHandler case 2 and by CTCShowDialog and
	 * CTCCloseDialog.
	 */
	static ProgressDialog dialog = null;
	static String test_logo = null;
	private WebView mWebView = null;
	private WebSettings mWebSettings = null;
	private PluginInterface mPlugin = null;
	/**
	 * Portal base address from the "epg" preference, falling back to tv.epg(); returned to the
	 * page by CTCgetEpg and used as the prefix in backActivity.
	 */
	private String epg;

	private String test;

	/**
	 * True when no "v1" preference exists yet or it equals tv.string3(); only then does a
	 * successful device check show a toast.
	 */
	private boolean v1first = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ForceTV client is initialised first, before the activity's own super.onCreate.
		ForceTV force = new ForceTV();
		force.initForceClient();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		test_logo = getString(R.string.test);
		dialog = new ProgressDialog(this);

		tv = new MGplayer();

		// The device number is worked out only when the "number" preference is missing, which the
		// "error" default signals.
		SharedPreferences settings2 = getSharedPreferences("data", 0);
		String number = settings2.getString("number", "error");

		if (number.equals("error")) {

			String device_id = null;

			// For the "chuangshi" custom build no detection runs, so device_id stays null and that
			// null is what gets stored.
			if (tv.custom().equals("chuangshi")) {
				Log.d("MGplayer", "device id: " + device_id);
			} else {
				// Each /proc/cpuinfo line containing "Serial" overwrites device_id, so the last
				// match wins. The value starts two characters after the colon, skipping the colon
				// and one space; for example "Serial\t\t: 1234abcd" yields "1234abcd".
				try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
					String text = null;
					while ((text = br.readLine()) != null) {

						Log.d("CPU INFO", text);

						if (text.contains("Serial")) {

							int index = text.indexOf(":");

							Log.d("CPU ID", text.substring(index + 2));

							device_id = text.substring(index + 2);

						}
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Fall back to the player-provided number when no usable serial was found
				if (device_id == null || device_id.startsWith("00000")) {
					device_id = tv.Number();
				}

			}

			// commit writes synchronously, so the number is on disk before later launches check
			// for it.
			SharedPreferences settings = getSharedPreferences("data", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("number", device_id);
			editor.commit();
		}

		String epg_save;

		SharedPreferences settings = getSharedPreferences("data", 0);
		epg_save = settings.getString("epg", tv.epg());
		epg = epg_save;

		System.out.println("epg:" + epg);

		// Hands this activity and the portal address to the player before its media player is
		// initialised.
		tv.getContext(this, epg);

		home_url = tv.epg();

		tv.mediaplayerinit();

		// Runs the device check in the background; the result comes back later through rHandler.
		Thread_Custom_Init();

		ActivityStack.add(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		System.out.println("screenWidth:" + screenWidth + "screenHeight:"
				+ screenHeight);

		tips = new ArrayList<String>();
		tips.add(getString(R.string.tip1_main));
		tips.add(getString(R.string.tip2_main));
		tips.add(getString(R.string.tip3_main));

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SharedPreferences settings1 = getSharedPreferences("data", 0);

		// test keeps the value saved by the previous launch, and the stored flag is then reset to
		// "TRUE" for the next one.
		test = settings1.getString("test", "TRUE");

		SharedPreferences savetest = getSharedPreferences("data", 0);
		SharedPreferences.Editor testedit = savetest.edit();
		testedit.putString("test", "TRUE");
		testedit.commit();

		// Writes to the sysfs screen-mode file only if it exists on this device.
		setScreenMode("1:full stretch");

		mPlugin = new PluginInterface();

		mWebView = (WebView) findViewById(R.id.webView);

		mWebSettings = mWebView.getSettings();
		// JavaScript is enabled so the page can call the bridge. LOAD_NO_CACHE makes every page
		// load go to the network.
		mWebSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.addJavascriptInterface(mPlugin, "Authentication");

		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Page dialogs are replaced with native AlertDialogs. Returning true tells the WebView to
		// wait until result.confirm() or result.cancel() is called, so every button or cancel path
		// must settle the result.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The alert cannot be cancelled, so OK is the only way to release the page.
				new AlertDialog.Builder(ValidateActivity.this)
						.setTitle(
								getString(R.string.tip_text))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {

				// Back or an outside touch counts as cancel through the cancel listener, the same
				// as the Cancel button.
				new AlertDialog.Builder(ValidateActivity.this)
						.setTitle(
								getString(R.string.tip_text))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create().show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {

				new AlertDialog.Builder(ValidateActivity.this)
						.setTitle(
								getString(R.string.tip_text))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).show();
				return true;
			}
		});

		// Forward remote-control keys to the page's JavaScript handlers
		mWebView.setOnKeyListener(new PageKeys(mWebView));

		// With no portal set, the static epg field of MGplayer gets the default address. onPortal
		// also compares against this field.
		if (tv.gete() == null) {
			tv.epg = "http://portal.example:8800/iptv/Ranger/";
		}

		// A stream scheme, or an http address ending in ".m3u8", is played directly: it is pushed
		// as channel type 0 and control passes to VideoStartActivity, which replaces this
		// activity. Other http addresses load as the portal page, and any other scheme leaves the
		// WebView empty.
		if (tv.gete().startsWith("mms://") || tv.gete().startsWith("rtmp://")
				|| tv.gete().startsWith("rtsp://")
				|| tv.gete().startsWith("p2p://")
				|| tv.gete().startsWith("ffmpeg://")
				|| tv.gete().startsWith("udp://")
				|| tv.gete().startsWith("gemini://")
				|| (tv.gete().startsWith("http://") 
						&& tv.gete().endsWith(".m3u8"))) {

			tv.urlPush(0, epg, getString(R.string.start_player),
					null);

			Intent intent = new Intent();
			intent.setClass(ValidateActivity.this, VideoStartActivity.class);
			startActivity(intent);
			finish();
		} else if (tv.gete().startsWith("http://")) {
			mWebView.setBackgroundResource(R.drawable.root_bg);
			mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));

			// The MAC and Android ID go into the query string. getAndroidId returns "" rather than
			// null, so the cpuid parameter is always present, even if empty.
			mWebView.loadUrl(tv.gete() + "?mac=" + GetMac() + "&cpuid="
					+ getAndroidId());

			/* init work thread */
			StartInit initer = new StartInit();
			initer.Init(ValidateActivity.this);
		}

		String v1 = settings.getString("v1", "error");
		System.out.println("settings.getString v1:" + v1);
		// "error" is the default used when "v1" was never stored, so a first run counts as a first
		// authentication.
		if ("error".equals(v1) || (v1 != null && v1.equals(tv.string3()))) {
			v1first = true;
			Toast.makeText(getApplicationContext(), "正在连接互联网进行认证，请保证网络正常",
					0).show();
		}

	}

	/* Forwards remote-control keys to the page's JavaScript handlers */
	static class PageKeys implements View.OnKeyListener {
		private final WebView mWebView;

		PageKeys(WebView webView) {
			mWebView = webView;
		}

		/**
		 * Only key-down events are mapped to page functions. Returning false leaves each key
		 * unconsumed, so the WebView and activity still see it as well.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			System.out.println(keyCode);
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					mWebView.loadUrl("javascript:on_keyenter()");
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					mWebView.loadUrl("javascript:on_keyleft()");
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					mWebView.loadUrl("javascript:on_keyright()");
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					mWebView.loadUrl("javascript:on_keydown()");
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					mWebView.loadUrl("javascript:on_keyup()");
					break;
				case KeyEvent.KEYCODE_BACK:
					mWebView.loadUrl("javascript:on_keyback()");
					break;

				}
			}
			return false;
		}
	}

	/**
	 * Item ids 0 to 3 are what onOptionsItemSelected switches on, so adding or reordering items
	 * must keep both in step.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		int base = Menu.NONE;
		/* add four menu items */
		MenuItem item1 = menu.add(0, base, 0, getString(R.string.setting));
		item1.setIcon(R.drawable.setting);

		MenuItem item4 = menu.add(0, base + 1, 1, getString(R.string.net));
		item4.setIcon(R.drawable.setting);

		MenuItem item3 = menu.add(0, base + 2, 2, getString(R.string.update2));

		item3.setIcon(R.drawable.setting);

		MenuItem item2 = menu.add(0, base + 3, 3, getString(R.string.about));

		item2.setIcon(R.drawable.about);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handle item selection */
		int items = item.getItemId();

		switch (items) {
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
		intent.setClass(ValidateActivity.this, SetupActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the system wireless settings, not an activity of this app.
	 */
	private void networkActivity() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

		startActivity(intent);
	}

	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(ValidateActivity.this, UpdateActivity.class);
		startActivity(intent);
	}

	private void aboutActivity() {
		Intent intent = new Intent();
		intent.setClass(ValidateActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Created on the UI thread as a field of the activity, so its messages run on the main thread.
	 * Bridge calls made from page script post here before touching the dialog or the WebView.
	 */
	private Handler wHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 2: loading text from the page (CTCLoadingTip), 3: a page to load (CTCSetLoadUrl)
			switch (msg.what) {
			case 2:
				dialog.setMessage(msg.getData().getString("text"));
				dialog.show();
				break;
			case 3:
				mWebView.loadUrl(msg.getData().getString("url"));
				break;
			}
		}
	};

	/**
	 * 88 means the device check passed and shows a toast only when v1first is set; 89 means it
	 * failed and always shows a toast.
	 */
	private Handler rHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 88:
				if (v1first)
					Toast.makeText(getApplicationContext(), "认证成功", 0).show();
				break;
			case 89:
				Toast.makeText(getApplicationContext(), "认证失败，请连接互联网进行认证！",
						0).show();
				break;

			}
		}
	};

	/**
	 * Every public method here can be called from page script as Authentication.<name>; the
	 * private helpers cannot.
	 */
	public class PluginInterface {

		/**
		 * Accepts any key, including ones the activity itself uses in "data", such as number, epg,
		 * test and v1.
		 */
		public void CTCSetConfig(String key, String value) {
			SharedPreferences sp = getSharedPreferences("data", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		}

		/* 得到用户保存的设将信息 */
		public String CTCGetConfig(String key) {
			String value;

			SharedPreferences sp = getSharedPreferences("data", 0);
			// A missing key comes back as "", not null.
			value = sp.getString(key, "");

			System.out.println("Value: " + value);

			return value;
		}

		public void CTCStartApp() {
			StartApp();
		}

		public void CTCStartVod() {
			StartVod();
		}

		public void vodPlay(String url) {
			System.out.println("VodPlay: " + url);

			Intent intent = new Intent();

			intent.putExtra("vod_url", url);

			intent.setClass(ValidateActivity.this, VodPlayer.class);
			startActivity(intent);
		}

		/**
		 * Joins the path to the portal base with a slash and loads it through wHandler, so the
		 * load happens on the UI thread.
		 */
		public void backActivity(String url) {
			CTCSetLoadUrl(epg + "/" + url);
		}

		private void StartApp() {
			String val;

			SharedPreferences preferences = getSharedPreferences(
					"myconfig123", Context.MODE_PRIVATE);

			val = preferences.getString("pos", "0");

			// parseInt throws NumberFormatException if the stored "pos" is not a decimal integer.
			int id = Integer.parseInt(val);

			playVideo(id);
		}

		private void StartVod() {
			playVod();
		}

		/**
		 * Returns the formatted address of the first interface, in enumeration order, that has a
		 * hardware address; returns null when none has one.
		 */
		public String getMac() throws Exception {
			String s = null;
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e
					.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					System.out.println(displayMac(mac));
					s = displayMac(mac);
					break;
				}
			}
			return s;
		}

		public String CTCGetMac() {
			return tv.GetMac();
		}

		private String displayMac(byte[] mac) {
			String macs = "";
			for (int i = 0; i < mac.length; i++) {
				// Bytes are signed, so negative values are shifted into 0–255: (byte)0xAB is -85
				// and becomes 171, formatted as "ab". Six bytes give six two-digit groups joined
				// by five colons.
				int intValue = mac[i] < 0 ? mac[i] + 256 : mac[i];
				System.out.print(Integer.toHexString(intValue));
				String hex = String.format("%02x", intValue);
				macs = macs + hex;
				if (i != mac.length - 1) {
					System.out.print(":");
					macs += ":";
				}
			}
			return macs;
		}

		/* 加入一条频道 */
		public void CTCAddUrl(int type, String url, String name, String data) {
			// The overloads differ only in how many fields they pass to tv.urlPush.
			tv.urlPush(type, url, name, data);
		}

		/* 加入一条频道 */
		public void CTCAddUrl(int type, String url, String logo, String name,
				String data, String chno, String id) {
			tv.urlPush(type, url, logo, name, data, chno, id);
		}

		public void CTCAddUrl(int type, String url, String logo, String name,
				String data, String chno, String id, String source) {
			tv.urlPush(type, url, logo, name, data, chno, id, source);
		}

		public void CTCAddUrl(int type, String url, String logo, String name,
				String data, String chno, String id, String source,
				String identity) {
			tv.urlPush(type, url, logo, name, data, chno, id, source, identity);
		}

		public void CTCAddType(String type, String name) {
			tv.typePush(type, name);
		}

		/* 设置用户截止日期 */
		public void CTCSetLastTime(String days, int show) {
			// Stored in "myconfig123", not in "data". The one-argument form stores show as 0.
			SharedPreferences preferences = getSharedPreferences(
					"myconfig123", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("leftdays", days);
			editor.putInt("leftdaysshow", show);

			editor.commit();
		}

		public void CTCSetLastTime(String days) {
			CTCSetLastTime(days, 0);
		}

		public void CTCSetUpdate(String url) {
			SharedPreferences preferences = getSharedPreferences(
					"myconfig123", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("update", url);
			editor.commit();
		}

		public void CTCLoaded() {
			load_timeout = 0;
		}

		public void CTCVersion(int version) {
			net_version = version;
		}

		public void CTCLoadTip(String text0, String text1, String text2) {
			// The list is cleared first, so it always ends up holding exactly the three given
			// texts.
			tips.clear();
			tips.add(text0);
			tips.add(text1);
			tips.add(text2);
		}

		public int CTCGetVersion() {
			return current_version;
		}

		public void CTCExitUrl(String url) {
			tv.exit_url = url;
		}

		/**
		 * Posts what 2 so that wHandler sets the text and shows the shared dialog on the UI
		 * thread.
		 */
		public void CTCLoadingTip(String text) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("text", text);

			msg.setData(data);
			msg.what = 2;
			wHandler.sendMessage(msg);
		}

		public void CTCLogin() {
			Message msg = new Message();
			msg.what = 1;
			wHandler.sendMessage(msg);
		}

		public void CTCSetHotlink(String hotlink) {
			tv.hotlink = hotlink;
		}

		/**
		 * Posts what 3 so that wHandler calls mWebView.loadUrl on the UI thread.
		 */
		public void CTCSetLoadUrl(String url) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("url", url);

			msg.setData(data);
			msg.what = 3;
			wHandler.sendMessage(msg);
		}

		public void CTCSetLineType(int lineType, String list) {
		}

		public void CTCSetLivePanal(int value) {
			tv.live_panal = value;
		}

		public void CTCSetUrlPassword(String url) {
			tv.urlpassword = url;
		}

		public void CTCSetScrollText(String url) {
			tv.scrollText = url;
		}

		public void CTCSetScrollAdPic(String url) {
			tv.adPic = url;
		}

		/**
		 * Closes this activity.
		 */
		public void CTCSetCloseWebPage() {
			finish();
		}

		public void CTCShowDialog() {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(getString(R.string.loading_text));
					dialog.show();
				}
			});
		}

		public void CTCCloseDialog() {
			runOnUiThread(new Runnable() {
				public void run() {
					// hide rather than dismiss keeps the dialog, so a later CTCShowDialog reuses
					// it.
					dialog.hide();
				}
			});
		}

		public void CTChttpRequest(String url) {
			tv.sendServerCmd(url);
		}

		public String CTCgetEpg() {
			return epg;
		}

		/**
		 * Starts the launcher and closes this activity, so back does not return to the portal
		 * page.
		 */
		public void CTClanucherActivity() {
			Intent intent = new Intent();

			intent.setClass(ValidateActivity.this, LauncherActivity.class);

			startActivity(intent);

			finish();
		}

		public String CTCGetID() {
			return tv.getCpuID();
		}

		public void CTCProxyName(String url) {

			tv.proxyName = url;
		}
		
		public void showAppsUI() {
			Intent intent = new Intent(ValidateActivity.this,
					AppsActivity.class);
			startActivity(intent);
		}
		
		public void showSettingUI() {
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		}
		
		public void showUpdateUI() {
			updateActivity();
		}
		
		public void exitApp() {
			runOnUiThread(new Runnable() {
				public void run() {
					// OK closes this activity. The back button has no listener, so it only
					// dismisses the dialog.
					new AlertDialog.Builder(ValidateActivity.this)
							.setTitle(getString(R.string.exit))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(
									getString(R.string.tip_true),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}

									})
							.setNegativeButton(
									getString(R.string.back_text),
									null).show();
				}
			});
		}
	}

	/* Pages with the bridge attached come from the portal's host only: a link elsewhere is not loaded */
	static boolean onPortal(String url) {
		// Only hosts are compared, case-insensitively, so port and path do not matter. A URL with
		// no host, such as a javascript: URL, never matches.
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(MGplayer.epg).getHost());
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println("shouldOverrideUrlLoading:" + url);

			if (onPortal(url))
				view.loadUrl(url);

			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("onPageStarted:" + url);
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			System.out.println("onReceivedError");

			String lan = Locale.getDefault().getLanguage();

			// A "zh" or "cn" locale gets the Chinese error page from assets; every other locale
			// gets the English one.
			if (lan.equals("cn") || lan.equals("zh")) {
				view.loadUrl("file:///android_asset/404.html");
			} else {
				view.loadUrl("file:///android_asset/404-en.html");
			}

		}

	}

	@Override
	protected void onDestroy() {
		// Matches the ActivityStack.add in onCreate.
		ActivityStack.remove(this);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is not passed to super.onKeyDown, so the activity's own back handling does not
		// start here; the page gets on_keyback() through PageKeys instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void playVideo(int position) {
		Intent intent = new Intent();

		// The player screen depends on tv.live_panal. 1 picks VideoMiniActivity for the two
		// chuangshi customs and VideoGeminiActivity for the rest, 2 picks VideoActivity, and 0 or
		// any other value picks VideoNoActivity.
		if (tv.live_panal == 0)
			intent.setClass(ValidateActivity.this, VideoNoActivity.class);
		else if (tv.live_panal == 1) {
			if (tv.custom().equals("chuangshi")
					|| tv.custom().equals("chuangshi-v2"))
				intent.setClass(ValidateActivity.this, VideoMiniActivity.class);
			else
				intent.setClass(ValidateActivity.this, VideoGeminiActivity.class);

		} else if (tv.live_panal == 2) {
			intent.setClass(ValidateActivity.this, VideoActivity.class);
		} else
			intent.setClass(ValidateActivity.this, VideoNoActivity.class);

		startActivity(intent);
	}

	private void playVod() {
		// A fixed query for the first VOD page, passed as "epg_url" and relative to the portal.
		String url = "vod4.php?type=0&id=0&mtype=0&year=0&area=0&page=0";
		Intent intent = new Intent();

		intent.putExtra("epg_url", url);

		intent.setClass(ValidateActivity.this, VodActivity.class);
		startActivity(intent);

	}

	public String getMac() throws Exception {
		String s = null;
		for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e
				.hasMoreElements();) {
			NetworkInterface ni = (NetworkInterface) e.nextElement();
			byte[] mac = ni.getHardwareAddress();
			if (mac != null) {
				System.out.println(displayMac(mac));
				s = displayMac(mac);
				break;
			}
		}
		return s;
	}

	public String GetMac() {
		return tv.GetMac();
	}

	public String gete() {
		return epg;
	}

	private String GetCPUID() {
		return tv.getCpuID();
	}

	private String displayMac(byte[] mac) {
		String macs = "";
		for (int i = 0; i < mac.length; i++) {
			// Same conversion as the bridge's displayMac, e.g. -85 becomes "ab", with a newline
			// printed after the trace.
			int intValue = mac[i] < 0 ? mac[i] + 256 : mac[i];
			System.out.print(Integer.toHexString(intValue));
			String hex = String.format("%02x", intValue);
			macs = macs + hex;
			if (i != mac.length - 1) {
				System.out.print(":");
				macs += ":";
			}
		}
		System.out.println();
		return macs;
	}

	private int setScreenMode(String mode) {

		int retval;

		retval = 0;

		// Returns 1 only when the file exists and the write and close succeeded. It returns 0 if
		// the file is missing or an IOException occurs, and the exception is swallowed.
		String ScreenModeFile = "/sys/class/video/screen_mode";
		File file = new File(ScreenModeFile);
		if (file.exists()) {
			BufferedWriter out;
			try {
				out = new BufferedWriter(new FileWriter(ScreenModeFile),
						32);
				try {
					out.write(mode);
				} finally {
					out.close();
				}
				retval = 1;
			} catch (IOException e) {
			}
		}
		return retval;
	}

	private String getAndroidId() {
		// ANDROID_ID is read through Settings.System.getString; a null result becomes "".
		String id = android.provider.Settings.System.getString(
				getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = "";
		}

		return id;
	}

	public String getdriverID() {
		return Build.SERIAL;
	}

	private void Thread_Gemini() {
		new Thread() {
			public void run() {
				// The "test" preference is written only when the result equals "FALSE".
				String strResult = "TRUE";

				System.out.println("Thread_Gemini: " + strResult);

				if (strResult.equals("FALSE")) {
					SharedPreferences settings1 = getSharedPreferences("data", 0);
					SharedPreferences.Editor edit = settings1.edit();
					edit.putString("test", strResult);
					edit.commit();
				}
			}
		}.start();
	}
	
	private void Thread_Custom_Init() {

		new Thread() {
			public void run() {

				// The check runs off the UI thread with the player's MAC. Exactly "NO" posts 89,
				// and any other reply posts 88.
				String check = tv.custom_init(tv.GetMac());

				if (check.equals("NO")) {
					Message msg = new Message();
					msg.what = 89;
					rHandler.sendMessage(msg);
				} else {

					Message msg = new Message();
					msg.what = 88;
					rHandler.sendMessage(msg);
				}

				System.out.println("check:" + check);

			}
		}.start();
	}
}
