package com.velnero.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules and error paths the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {
	@Test
	public void channelsAreFoundByIdOrIndexAndUnknownOnesAnswerEmpty() {
		ValidateActivity.PluginInterface p = bridge(startApp().get());
		MGplayer tv = ValidateActivity.tv;
		p.CTCAddUrl(3, "http://a/0", "零台", "guide0");
		p.CTCAddUrl(3, "http://a/1", "一台", null);
		p.CTCAddUrl(4, "http://a/12", "12.png", "十二台", null, "12", "TV_12", "hd", "secret");
		p.CTCAddUrl(4, "http://a/x", "x.png", "无号台", null, "abc", null);
		assertEquals(4, tv.urlSize());
		assertEquals(0, tv.idGet(0));
		assertEquals(1, tv.idGet(1));
		assertEquals(12, tv.idGet(2));
		assertEquals(3, tv.idGet(3));
		assertEquals(2, tv.getVideoNum(12));
		assertEquals("http://a/12", tv.getVideoUrl(12));
		assertEquals(12, tv.currentId);
		assertEquals("十二台", tv.currentTitle);
		assertEquals("12.png", tv.currentImage);
		assertEquals("secret", tv.getVideoPassword(12));
		assertEquals("TV_12", tv.getIntroductionID(12));
		assertEquals("hd", tv.sourceGet(2));
		assertEquals("", tv.sourceGet(0));
		assertEquals("guide0", tv.getVideoIntroduction(0));
		assertEquals("一台", tv.getVideoNameForward(12));
		assertEquals("零台", tv.getVideoNameNext(3));
		assertEquals("无号台", tv.getVideoNameForward(0));

		assertNull(tv.getVideoUrl(-1));
		assertEquals(12, tv.currentId);
		assertNull(tv.nameGet(9));
		assertEquals(-1, tv.idGet(-1));
		assertEquals("", tv.sourceGet(9));
		assertEquals("", tv.typeGet(-1));
		assertFalse(tv.existVideoId(7));
		assertEquals(-1, tv.getVideoNum(7));
		assertNull(tv.getVideoName(7));
		assertNull(tv.getVideoIntroduction(7));
		assertNull(tv.getVideoNameNext(7));
		tv.setVideoIntroduction(7, "x");
		assertNull(tv.typeIdGet(0));
	}

	@Test
	public void categoryHoldsChannelsWhoseTypeContainsItsId() {
		ValidateActivity.PluginInterface p = bridge(startApp().get());
		MGplayer tv = ValidateActivity.tv;
		p.CTCAddType("1", "央视");
		p.CTCAddType("3", "地方");
		p.CTCAddUrl(12, "http://a/0", "甲", null);
		p.CTCAddUrl(3, "http://a/1", "乙", null);
		assertEquals(2, tv.typeSize());
		assertEquals("地方", tv.typeNameGet(1));
		assertTrue(tv.typeGet(0).indexOf(tv.typeIdGet(0)) >= 0);
		assertFalse(tv.typeGet(1).indexOf(tv.typeIdGet(0)) >= 0);
		assertTrue(tv.typeGet(1).indexOf(tv.typeIdGet(1)) >= 0);
	}

	@Test
	public void serverCommandsAnswerTheBodyOrNothing() throws Exception {
		startApp();
		portal.page("/iptv/admin/echo.php", "好的");
		assertEquals("好的", ValidateActivity.tv.sendServerCmd(epg + "admin/echo.php"));
		assertEquals("", ValidateActivity.tv.sendServerCmd(epg + "admin/missing.php"));
		String closed = portal.url("/");
		portal.server.stop(0);
		assertEquals("", ValidateActivity.tv.sendServerCmd(closed));
		assertEquals("", ValidateActivity.tv.sendHttpRequestpercent("abc"));
	}

	@Test
	public void listPagesByTenAndMovesAcrossPages() {
		MyListView list = new MyListView(RuntimeEnvironment.getApplication());
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 25; i++) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("ItemId", String.format("%03d", i));
			items.add(m);
		}
		list.setList(items, 10);
		assertEquals(3, list.getTotalPage());
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(23);
		assertEquals(2, list.getPage());
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("023", ((Map<?, ?>) list.getAdapter().getItem(3)).get("ItemId"));
		assertTrue(list.page_next());
		assertFalse(list.page_before());
		assertEquals(1, list.getPage());
		list.setSelection(99);
		assertEquals(0, list.getPage());
		list.setSelection(23);
		list.setList(new ArrayList<HashMap<String, Object>>(items.subList(0, 5)), 10);
		assertEquals(0, list.getPage());
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void tvmaoTimetableIsParsedAndChecked() throws Exception {
		startApp();
		portal.page("http:/m.tvmao.com/program/CCTV1-w3.html", "<html><table class=\"timetable\">"
				+ "<tr><th>时间</th><th>节目</th></tr><tr><td>08:00</td><td>新闻</td></tr>"
				+ "<tr><td>19:00</td><td><a href=\"/x\">回看</a>联播</td></tr>"
				+ "<tr><td>20:00</td><td>电影</td><td><a href=\"/y\">详情</a></td></tr></table></html>");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.server.getAddress().getPort()));
		Tvmao t = new Tvmao();
		String out;
		try {
			out = t.getPreview("CCTV1", t.week(4));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals("08:00#新闻|19:00#回看联播|20:00#电影|", out);
		assertTrue(t.tvmaoGetRight(out));
		assertFalse(t.tvmaoGetRight("08:00#新闻|12:00#午间"));
		assertTrue(t.tvmaoGetRight(null));
		assertTrue(t.isTvmaoID("CCTV1"));
		assertFalse(t.isTvmaoID("TV_CCTV1"));
		assertFalse(t.isTvmaoID("Channel_9"));
		assertEquals("7", t.week(1));
		t.setPreviewToServer("5", out);
		assertTrue(portal.asked("/iptv/admin/setpreview.php?id=5&preview="));
		t.setPreviewsToServer("2026-12-13", "5", out);
		assertTrue(portal.asked("/iptv/admin/previews_set.php?date=2026-12-13&id=5&preview="));
	}

	@Test
	public void weatherFieldsComeFromTheLastReply() {
		startApp();
		Weather w = new Weather();
		assertNull(w.getCity());
		w.getWeatherJson("101280101");
		assertEquals("广州", w.getCity());
		assertEquals("22℃", w.getTemp3());
		assertEquals("晴", w.getWeather1());
		assertEquals("南风", w.getWind2());
		portal.page("/iptv/admin/weather_run.php", "{\"weatherinfo\":{\"city\":\"北京\"}}");
		w.getWeatherJson("101010100");
		assertEquals("北京", w.getCity());
		assertNull(w.getTemp1());
	}

	@Test
	public void unzipMakesFoldersAndOverwrites() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = new File(dir, "a.zip");
		File files = new File(dir, "files");
		for (String body : new String[] { "old", "new" }) {
			ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
			z.putNextEntry(new ZipEntry("adpic/"));
			z.putNextEntry(new ZipEntry("adpic/deep/x.txt"));
			z.write(body.getBytes());
			z.putNextEntry(new ZipEntry("../outside.txt"));
			z.write(body.getBytes());
			z.close();
			Unzip.unZip(zip.getPath(), files.getPath());
		}
		assertEquals("new", new String(Files.readAllBytes(new File(files, "adpic/deep/x.txt").toPath())));
		assertFalse(new File(dir, "outside.txt").exists());
	}

	@Test
	public void pastDayGuideIsFetchedOnceThenCached() {
		ValidateActivity.PluginInterface p = bridge(startApp().get());
		p.CTCAddUrl(1, "http://a/1", "default.png", "一台", null, "1", null);
		portal.page("/iptv/admin/previews_get.php", "08:00#早|20:00#晚");
		PreviewsGet g = new PreviewsGet();
		assertEquals("08:00#早|20:00#晚", g.preview_get("2026-12-14", "1", 2));
		portal.page("/iptv/admin/previews_get.php", "changed");
		assertEquals("08:00#早|20:00#晚", g.preview_get("2026-12-14", "1", 2));
		assertEquals("changed", g.preview_get("2026-12-13", "1", 3));
		g.preview_set("1", 3, "set");
		assertEquals("set", g.preview_get("2026-12-13", "1", 3));
	}

	private static int colour(MySimpleAdapter a, int row) {
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		return ((TextView) a.getView(row, null, parent).findViewById(R.id.PreviewText)).getCurrentTextColor();
	}

	@Test
	public void guideRowsAreColouredByTheCurrentTime() {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (String t : new String[] { "08:00", "10:00", "12:00" }) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("PreviewTime", t);
			m.put("PreviewText", "节目" + t);
			rows.add(m);
		}
		String[] from = { "PreviewTime", "PreviewText" };
		int[] to = { R.id.PreviewTime, R.id.PreviewText };
		MySimpleAdapter2 a = new MySimpleAdapter2(RuntimeEnvironment.getApplication(), rows, R.layout.gemini_listitem, from, to);
		a.setCurrentTime("10:00");
		assertEquals(Color.rgb(119, 119, 119), colour(a, 0));
		assertEquals(Color.rgb(255, 136, 0), colour(a, 1));
		assertEquals(Color.WHITE, colour(a, 2));
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		android.view.View greyed = a.getView(0, null, parent);
		assertEquals(Color.WHITE, ((TextView) a.getView(2, greyed, parent).findViewById(R.id.PreviewText)).getCurrentTextColor());
		a.setAllTimeout();
		assertEquals(Color.rgb(119, 119, 119), colour(a, 2));
	}

	@Test
	public void bannerTextMovesAcross() {
		ValidateActivity start = startApp().get();
		bridge(start).CTCSetScrollText("滚动字幕");
		LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ScrollTextView banner = (ScrollTextView) l.findViewById(R.id.scrolltext);
		Canvas c = new Canvas(Bitmap.createBitmap(1280, 100, Bitmap.Config.ARGB_8888));
		float x0 = banner.x;
		banner.draw(c);
		banner.draw(c);
		assertEquals(x0 - 5f, banner.x, 0.01f);
		assertEquals(Color.WHITE, banner.getCurrentTextColor());
	}

	/** Where the local time-shift server sends a segment request, once it listens. */
	private static String redirect(String path) throws Exception {
		Socket s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("127.0.0.1", 8893);
			} catch (java.net.ConnectException e) {
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		OutputStream os = s.getOutputStream();
		os.write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes());
		os.flush();
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
		assertEquals("HTTP/1.1 301 Moved Permanently", r.readLine());
		String line;
		String location = null;
		while ((line = r.readLine()) != null)
			if (line.startsWith("Location: "))
				location = line.substring(10);
		s.close();
		return location;
	}

	@Test
	public void timerPlayerAsksItsServerAndServesTheLocalPlaylist() throws Exception {
		startApp();
		portal.page("/live/info.txt", "100#200#72000");
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putString("timer_server", portal.url("/live/")).commit();
		List<String> onMain = mainThreadRequests();
		org.robolectric.android.controller.ActivityController<TimerPlayer> c = Robolectric.buildActivity(TimerPlayer.class).setup();
		TimerPlayer t = c.get();
		SeekBar bar = (SeekBar) t.findViewById(R.id.seekBar);
		waitFor(() -> bar.getMax() == 100);
		assertTrue(portal.asked("/live/info.txt"));
		assertEquals(100, bar.getProgress());
		assertEquals("20:0", ((TextView) t.findViewById(R.id.timeTotal)).getText().toString());
		idleFor(1100);
		waitFor(() -> "http://127.0.0.1:8893/hls.m3u8".equals(shadowOf((VideoView) t.findViewById(R.id.videoView)).getVideoPath()));
		assertEquals(onMain.toString(), 0, onMain.size());

		String playlist = null;
		for (int i = 0; i < 50 && playlist == null; i++) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8893/hls.m3u8").openConnection();
				playlist = new String(con.getInputStream().readAllBytes());
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(playlist, playlist.contains("http://127.0.0.1:8893/hls200.ts"));
		assertEquals(portal.url("/live/hls150.ts"), redirect("/hls150.ts"));

		// started again after the first is gone, the screen serves its own server's segments
		c.pause().stop().destroy();
		portal.page("/live2/info.txt", "100#200#72000");
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putString("timer_server", portal.url("/live2/")).commit();
		Robolectric.buildActivity(TimerPlayer.class).setup();
		assertEquals(portal.url("/live2/hls150.ts"), redirect("/hls150.ts"));
	}
}
