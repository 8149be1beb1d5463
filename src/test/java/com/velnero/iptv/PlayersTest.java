/*
 * Exercises the live players end to end under Robolectric. Channels are pushed through the portal
 * bridge, then remote keys are dispatched and the VideoView's path, the on-screen texts, saved
 * preferences and the requests each fake server saw are checked. The fake portal (and a second
 * Portal on 9906 standing in for the p2p client) answers the HTTP and p2p commands. The static
 * helpers here are shared with ChuangshiTest.
 */
package com.velnero.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends TestSupport {
	/**
	 * A p2p address: the players send switch_chan to the client on this host and port, then play
	 * the same path over http.
	 */
	static final String P2P = "p2p://127.0.0.1:9906/abc.ts";
	/**
	 * Streams that are not played directly are expected to end up at this local address.
	 */
	static final String LOCAL_TS = "http://127.0.0.1:8084/video.ts";

	/**
	 * The check needs both the expected path and a playing state, so an address that was set but
	 * never started fails.
	 */
	static void waitPath(VideoView v, String path) throws Exception {
		waitFor(() -> path.equals(shadowOf(v).getVideoPath()) && v.isPlaying());
	}

	/**
	 * Each helper idles the main looper after dispatching, so handlers posted by the key have run
	 * before the caller asserts.
	 */
	static void key(android.app.Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	static void release(android.app.Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** The gemini time-shift server: distribution_get.php names the segment host, which serves info.dat. */
	String gemini() {
		portal.page("/iptv/admin/distribution_get.php", "geminiurl#" + portal.url("/seg").substring(7) + "#geminiurl");
		portal.page("/seg/news/info.dat", "100#@#200#@#1000#@#1765906920000"); // live edge 17:42 UTC
		// The channel's gemini address reuses the portal's host and port, with the scheme
		// replaced.
		return "gemini://" + portal.url("/iptv?ch=news").substring(7);
	}

	@Test
	public void videoNoListsChannelsAndPlaysEachScheme() throws Exception {
		ValidateActivity start = startApp().get();
		ValidateActivity.PluginInterface p = bridge(start);
		// The 4-argument form numbers channels by push order, with no logo or guide.
		p.CTCAddUrl(0, epg + "live/one.m3u8", "一台", null);
		p.CTCAddUrl(0, "rtmp://127.0.0.1/live/two", "二台", null);
		p.CTCAddUrl(0, P2P, "三台", null);
		p.CTCAddUrl(0, "udp://239.0.0.1:1234", "四台", null);
		p.CTCAddUrl(0, gemini(), "五台", null);
		// Live panel 0 leads to VideoNoActivity, as next() below checks.
		p.CTCSetLivePanal(0);
		p.CTCStartApp();
		VideoNoActivity v = next(start, VideoNoActivity.class);
		VideoView video = (VideoView) v.findViewById(R.id.videoView);

		key(v, KeyEvent.KEYCODE_ENTER);
		View list = v.findViewById(R.id.linearLayout1);
		assertEquals(View.VISIBLE, list.getVisibility());
		ListView rows = (ListView) v.findViewById(R.id.listView);
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals("三台", ((HashMap<?, ?>) rows.getItemAtPosition(2)).get("ItemTitle"));
		rows.performItemClick(null, 0, 0);
		assertEquals(View.GONE, list.getVisibility());
		waitPath(video, epg + "live/one.m3u8");
		assertEquals("001  一台", ((TextView) v.findViewById(R.id.text2)).getText().toString());

		// The number view updates at once; the switch itself comes after about two seconds, hence
		// idleFor(2000).
		key(v, KeyEvent.KEYCODE_2);
		assertEquals("002  二台", ((TextView) v.findViewById(R.id.numView)).getText().toString());
		idleFor(2000);
		waitPath(video, LOCAL_TS);
		// The rtmp channel is played through a playlist.m3u8 in the files directory that points at
		// LOCAL_TS.
		String playlist = new String(Files.readAllBytes(new File(v.getFilesDir(), "playlist.m3u8").toPath()));
		assertTrue(playlist, playlist.contains("http://127.0.0.1:8084/video.ts"));

		idleFor(2500);
		// The fake p2p client must be listening before DOWN moves to the p2p channel, and it is
		// stopped in finally so its port is freed for later tests.
		Portal p2p = new Portal(9906);
		try {
			key(v, KeyEvent.KEYCODE_DPAD_DOWN);
			waitPath(video, "http://127.0.0.1:9906/abc.ts");
			assertTrue(p2p.asked("cmd=switch_chan&id=abc&server=127.0.0.1%3A9906"));
		} finally {
			p2p.server.stop(0);
		}

		key(v, KeyEvent.KEYCODE_DPAD_DOWN);
		idleFor(600);
		waitPath(video, LOCAL_TS);
		// The udp channel is the fourth in the list, and "4" is saved as the index.
		assertEquals("4", v.getSharedPreferences("myconfig123", 0).getString("index", null));

		key(v, KeyEvent.KEYCODE_DPAD_DOWN);
		idleFor(600);
		waitPath(video, "http://127.0.0.1:8893/hls.m3u8");
		// Reaching the gemini channel asks distribution_get.php with the channel's number 5.
		assertTrue(portal.asked("/iptv/admin/distribution_get.php?id=5&mac="));
		String hls = new String(Files.readAllBytes(new File(v.getFilesDir(), "hls.m3u8").toPath()));
		assertTrue(hls, hls.contains("http://127.0.0.1:8893/hls200.ts"));
		assertEquals("17:42", ((TextView) v.findViewById(R.id.timeTotal)).getText().toString());
		assertEquals("17:42", ((TextView) v.findViewById(R.id.timeNow)).getText().toString());
		assertEquals("5", v.getSharedPreferences("myconfig123", 0).getString("index", null));
		// LEFT seeks back in the time-shifted stream. The recorded main-thread requests must stay
		// empty while table.dat is fetched, so the fetch has to happen off the UI thread.
		java.util.List<String> onMain = mainThreadRequests();
		key(v, KeyEvent.KEYCODE_DPAD_LEFT);
		idleFor(1100);
		waitFor(() -> portal.asked("/seg/news/table.dat"));
		assertTrue(onMain.toString(), onMain.isEmpty());
		key(v, KeyEvent.KEYCODE_DPAD_DOWN);
		// DOWN from the last channel wraps round to the first.
		waitPath(video, epg + "live/one.m3u8");

		key(v, KeyEvent.KEYCODE_9);
		// 9 has no channel, so a toast is shown and the number entry continues.
		assertTrue(ShadowToast.showedToast("没有该序号"));
		key(v, KeyEvent.KEYCODE_5);
		assertEquals("005  五台", ((TextView) v.findViewById(R.id.numView)).getText().toString());
		key(v, KeyEvent.KEYCODE_BACK);

		key(v, KeyEvent.KEYCODE_BACK);
		// BACK acts only on release and opens a dialog; the positive button finishes both the
		// player and the start screen.
		release(v, KeyEvent.KEYCODE_BACK);
		assertFalse(v.isFinishing());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(v.isFinishing());
		assertTrue(start.isFinishing());
	}

	/** Categories and channels by number, the way the portal sends them to the category screens. */
	void pushNumbered(ValidateActivity.PluginInterface p, String first) {
		p.CTCAddType("0", "全部频道");
		p.CTCAddType("1", "央视");
		p.CTCAddType("2", "卫视");
		p.CTCAddUrl(1, first, "default.png", "CCTV-1", "00:00#早间新闻|23:59#晚间新闻", "1", "TV_CCTV1");
		p.CTCAddUrl(2, "rtmp://127.0.0.1/live/hunan", "default.png", "湖南卫视", null, "5", "TV_HUNAN", "hd");
		// Type 12 and the ninth argument "pw" go in; the p2p switch below must carry password=pw.
		p.CTCAddUrl(12, P2P, "default.png", "东方卫视", null, "7", "TV_DONGFANG", "p", "pw");
	}

	@Test
	public void videoActivityShowsCategoriesGuideAndPlaysTheClickedChannel() throws Exception {
		Portal p2p = new Portal(9906);
		try {
			ValidateActivity start = startApp().get();
			ValidateActivity.PluginInterface p = bridge(start);
			pushNumbered(p, epg + "live/cctv1.m3u8");
			// every programme of CCTV-1 has started; none of Hunan's has
			ValidateActivity.tv.setVideoIntroduction(1, "00:00#早间新闻|00:00#午夜新闻");
			ValidateActivity.tv.setVideoIntroduction(5, "23:59#晚间新闻");
			// Live panel 2 leads to VideoActivity.
			p.CTCSetLivePanal(2);
			p.CTCStartApp();
			VideoActivity v = next(start, VideoActivity.class);
			VideoView video = (VideoView) v.findViewById(R.id.videoView);
			waitPath(video, epg + "live/cctv1.m3u8");
			video.pause();
			idleFor(1000);
			assertEquals("CCTV-1", ((TextView) v.findViewById(R.id.channel_name)).getText().toString());
			// The expected programme texts reflect how VideoActivity picks current and next when
			// two entries share 00:00.
			assertEquals("当前节目：午夜新闻", ((TextView) v.findViewById(R.id.channel_text1)).getText().toString());
			assertEquals("下一节目：早间新闻", ((TextView) v.findViewById(R.id.channel_text2)).getText().toString());

			key(v, KeyEvent.KEYCODE_ENTER);
			ListView rows = (ListView) v.findViewById(R.id.listView);
			TextView title = (TextView) v.findViewById(R.id.textView_list_title);
			assertEquals("全部频道", title.getText().toString());
			assertEquals(3, rows.getAdapter().getCount());
			// DPAD_RIGHT steps to the next category. The 央视 view is expected to list two channels,
			// with 东方卫视 (007, type 12) second.
			key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals("央视", title.getText().toString());
			assertEquals(2, rows.getAdapter().getCount());
			assertEquals("007", ((HashMap<?, ?>) rows.getItemAtPosition(1)).get("ItemId"));
			key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals("卫视", title.getText().toString());
			assertEquals("湖南卫视", ((HashMap<?, ?>) rows.getItemAtPosition(0)).get("ItemTitle"));
			ListView guide = (ListView) v.findViewById(R.id.preview_listView);
			// The guide for the focused channel loads asynchronously, so the test waits for its
			// single row.
			waitFor(() -> guide.getAdapter() != null && guide.getAdapter().getCount() == 1);
			rows.performItemClick(null, 0, 0);
			waitPath(video, LOCAL_TS);
			// Playing channel 5 goes through getVideoUrl, which records its id in currentId.
			assertEquals(5, ValidateActivity.tv.currentId);

			key(v, KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals("007  东方卫视", ((TextView) v.findViewById(R.id.updownView)).getText().toString());
			waitPath(video, "http://127.0.0.1:9906/abc.ts");
			assertTrue(p2p.asked("cmd=switch_chan&id=abc&server=127.0.0.1%3A9906&password=pw"));
			assertEquals("007", v.getSharedPreferences("myconfig123", 0).getString("current_id", null));

			key(v, KeyEvent.KEYCODE_BACK);
			// The first BACK only hides the channel-switch banner; the exit dialog needs a second
			// press and release.
			assertEquals(View.GONE, v.findViewById(R.id.updownLayout).getVisibility());
			key(v, KeyEvent.KEYCODE_BACK);
			release(v, KeyEvent.KEYCODE_BACK);
			assertFalse(v.isFinishing());
			clickDialog(AlertDialog.BUTTON_POSITIVE);
			assertTrue(start.isFinishing());
		} finally {
			p2p.server.stop(0);
		}
	}

	@Test
	public void videoActivityKeysWorkWhenTheSavedChannelIsGone() {
		ValidateActivity start = startApp().get();
		ValidateActivity.PluginInterface p = bridge(start);
		pushNumbered(p, epg + "live/cctv1.m3u8");
		start.getSharedPreferences("myconfig123", 0).edit().putString("current_id", "99").commit();
		p.CTCSetLivePanal(2);
		p.CTCStartApp();
		VideoActivity v = next(start, VideoActivity.class);
		key(v, KeyEvent.KEYCODE_DPAD_LEFT);
		key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(v.isFinishing());
	}

	@Test
	public void geminiShowsSevenDayGuideAndTimeShiftsFromIt() throws Exception {
		String g = gemini();
		java.util.Calendar midnight = java.util.Calendar.getInstance();
		midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
		midnight.set(java.util.Calendar.MINUTE, 0);
		midnight.set(java.util.Calendar.SECOND, 0);
		midnight.set(java.util.Calendar.MILLISECOND, 0);
		// table.dat is served with today's local midnight as its time field, in milliseconds.
		portal.page("/seg/news/table.dat", "0#@#150#@#0#@#" + midnight.getTimeInMillis());
		portal.page("/iptv/admin/previews_get.php", "08:00#三天前早新闻|20:00#三天前晚新闻");
		ValidateActivity start = startApp().get();
		ValidateActivity.PluginInterface p = bridge(start);
		pushNumbered(p, g);
		p.CTCSetLivePanal(1);
		p.CTCStartApp();
		VideoGeminiActivity v = next(start, VideoGeminiActivity.class);
		VideoView video = (VideoView) v.findViewById(R.id.videoView);
		waitPath(video, "http://127.0.0.1:8893/hls.m3u8");
		assertEquals(View.VISIBLE, v.findViewById(R.id.timeLayout).getVisibility());
		android.widget.TabWidget tabs = (android.widget.TabWidget) v.findViewById(android.R.id.tabs);
		// The time-shift screen shows seven day tabs.
		assertEquals(7, tabs.getTabCount());

		key(v, KeyEvent.KEYCODE_ENTER);
		ListView rows = (ListView) v.findViewById(R.id.listView);
		rows.performItemClick(null, 0, 0);
		// Waiting until current_id is saved as "001" confirms the click was handled before the
		// guide is opened.
		waitFor(() -> "001".equals(v.getSharedPreferences("myconfig123", 0).getString("current_id", null)));
		Thread.sleep(200);
		idle();
		key(v, KeyEvent.KEYCODE_ENTER);
		// Four RIGHT presses move from today to the day-3 tab.
		for (int i = 0; i < 4; i++)
			key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
		ListView day3 = (ListView) v.findViewById(R.id.preview_listView3);
		assertEquals(2, day3.getAdapter().getCount());
		assertTrue(portal.asked("/iptv/admin/previews_get.php?urlid=001&date="));
		// Only days that have been visited are loaded, so day 4's guide has no adapter yet.
		assertNull(((ListView) v.findViewById(R.id.preview_listView4)).getAdapter());

		for (int i = 0; i < 4; i++)
			key(v, KeyEvent.KEYCODE_DPAD_LEFT);
		ListView today = (ListView) v.findViewById(R.id.preview_listView0);
		today.performItemClick(null, 0, 0);
		String hls = new String(Files.readAllBytes(new File(v.getFilesDir(), "hls.m3u8").toPath()));
		// Clicking today's first programme rebuilds hls.m3u8 starting at segment 150, the number
		// table.dat gave.
		assertTrue(hls, hls.contains("http://127.0.0.1:8893/hls150.ts"));
	}

	@Test
	public void directStartPlaysTheStreamAddress() throws Exception {
		// When epg is itself a stream address, the start screen goes straight to
		// VideoStartActivity and plays it.
		epg = portal.url("/live/news.m3u8");
		ValidateActivity start = startApp().get();
		VideoStartActivity v = next(start, VideoStartActivity.class);
		waitPath((VideoView) v.findViewById(R.id.videoView), epg);
	}

	@Test
	public void directStartTimeShiftsAGeminiAddress() throws Exception {
		epg = gemini();
		ValidateActivity start = startApp().get();
		VideoStartActivity v = next(start, VideoStartActivity.class);
		waitPath((VideoView) v.findViewById(R.id.videoView), "http://127.0.0.1:8893/hls.m3u8");
		// A direct gemini start asks distribution_get.php with id 001.
		assertTrue(portal.asked("/iptv/admin/distribution_get.php?id=001&mac="));
		assertEquals("17:42", ((TextView) v.findViewById(R.id.timeTotal)).getText().toString());
		assertEquals("17:42", ((TextView) v.findViewById(R.id.timeNow)).getText().toString());
	}

	@Test
	public void directStartSwitchesTheP2pClient() throws Exception {
		Portal p2p = new Portal(9906);
		try {
			// A direct p2p start must still send switch_chan to the client on 9906 before playing.
			epg = P2P;
			ValidateActivity start = startApp().get();
			VideoStartActivity v = next(start, VideoStartActivity.class);
			waitPath((VideoView) v.findViewById(R.id.videoView), "http://127.0.0.1:9906/abc.ts");
			assertTrue(p2p.asked("cmd=switch_chan&id=abc&server=127.0.0.1%3A9906"));
		} finally {
			p2p.server.stop(0);
		}
	}
}
