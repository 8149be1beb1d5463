package com.velnero.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {
	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
	}

	@Test
	public void optionsMenuOfEveryScreenOpensSetupNetworkUpdateAbout() {
		ValidateActivity start = startApp().get();
		Class<?>[] screens = { LauncherActivity.class, VideoNoActivity.class, VideoActivity.class,
				VideoGeminiActivity.class, VideoMiniActivity.class, VideoStartActivity.class };
		Activity[] all = new Activity[screens.length + 1];
		all[0] = start;
		for (int i = 0; i < screens.length; i++)
			all[i + 1] = (Activity) Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
		String[] titles = { "设置", "网络", "升级", "关于" };
		String[] opens = { ".SetupActivity", Settings.ACTION_WIRELESS_SETTINGS, ".UpdateActivity", ".AboutActivity" };
		for (Activity a : all) {
			RoboMenu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			assertEquals(4, menu.size());
			for (int i = 0; i < 4; i++) {
				assertEquals(titles[i], menu.getItem(i).getTitle().toString());
				a.onOptionsItemSelected(menu.getItem(i));
				assertEquals(a.getClass().getName(), opens[i], started(a));
			}
		}
	}

	@Test
	public void setupSavesOrCancelsBothAddresses() {
		ValidateActivity start = startApp().get();
		start.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
		SetupActivity s = next(start, SetupActivity.class);
		EditText portal = (EditText) s.findViewById(R.id.editText1);
		EditText update = (EditText) s.findViewById(R.id.editUpdate);
		assertEquals(epg, portal.getText().toString());
		portal.setText("http://127.0.0.1:9/new/");
		update.setText("http://127.0.0.1:9/up/");
		s.findViewById(R.id.button1).performClick();
		assertTrue(s.isFinishing());
		assertEquals("http://127.0.0.1:9/new/", s.getSharedPreferences("data", 0).getString("epg", null));
		assertEquals("http://127.0.0.1:9/up/", s.getSharedPreferences("data", 0).getString("update", null));

		SetupActivity c = Robolectric.buildActivity(SetupActivity.class).setup().get();
		((EditText) c.findViewById(R.id.editText1)).setText("changed");
		c.findViewById(R.id.button2).performClick();
		assertTrue(c.isFinishing());
		assertEquals("http://127.0.0.1:9/new/", c.getSharedPreferences("data", 0).getString("epg", null));
	}

	@Test
	public void aboutShowsVersionLineAndProxyName() {
		ValidateActivity start = startApp().get();
		start.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
		assertEquals("\n", ((TextView) next(start, AboutActivity.class).findViewById(R.id.textView9)).getText().toString());
		bridge(start).CTCProxyName("代理商");
		start.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
		AboutActivity a = next(start, AboutActivity.class);
		assertEquals(a.getString(R.string.app_name) + ValidateActivity.tv.u() + "\n",
				((TextView) a.findViewById(R.id.textView7)).getText().toString());
		assertEquals("代理商\n", ((TextView) a.findViewById(R.id.textView9)).getText().toString());
	}

	@Test
	public void updateOffersNewerVersionAndInstallsIt() throws Exception {
		portal.page("/iptv/app.apk", "APK-BYTES");
		ValidateActivity start = startApp().get();
		ValidateActivity.PluginInterface p = bridge(start);
		p.CTCVersion(ValidateActivity.current_version + 1);
		p.CTCSetUpdate(epg + "app.apk");
		p.showUpdateUI();
		UpdateActivity u = next(start, UpdateActivity.class);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> u.isFinishing());
		Intent install = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(9, new File(install.getData().getPath()).length());
	}

	@Test
	public void updateDeclinesTheSameVersion() {
		ValidateActivity start = startApp().get();
		bridge(start).CTCVersion(ValidateActivity.current_version);
		bridge(start).showUpdateUI();
		UpdateActivity u = next(start, UpdateActivity.class);
		assertTrue(u.isFinishing());
		assertTrue(ShadowToast.showedToast(u.getString(R.string.tip2_update)));
		assertNull(shadowOf(u).getNextStartedActivity());
	}

	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(out);
		for (String n : names) {
			z.putNextEntry(new ZipEntry(n));
			z.write(java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/h.png").toPath()));
			z.closeEntry();
		}
		z.close();
		return out.toByteArray();
	}

	@Test
	public void launcherShowsClockWeatherAdsBannerAndMovesFocus() throws Exception {
		portal.pages.put("/iptv/images/pic-1.zip", zip("adpic/a.png", "adpic/b.png"));
		ValidateActivity start = startApp().get();
		ValidateActivity.PluginInterface p = bridge(start);
		p.CTCSetScrollText("欢迎收看");
		p.CTCSetScrollAdPic("pic-1.zip");
		p.CTClanucherActivity();
		LauncherActivity l = next(start, LauncherActivity.class);
		TextView banner = (TextView) l.findViewById(R.id.scrolltext);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("欢迎收看", banner.getText().toString());

		waitFor(() -> "20℃".equals(((TextView) l.findViewById(R.id.temp1_text)).getText().toString()));
		assertEquals("广州", ((TextView) l.findViewById(R.id.space_text)).getText().toString());
		assertEquals("今天", ((TextView) l.findViewById(R.id.weather_text0_0)).getText().toString());
		assertEquals("多云", ((TextView) l.findViewById(R.id.weather_text1_2)).getText().toString());
		assertEquals("东风", ((TextView) l.findViewById(R.id.weather_text2_3)).getText().toString());
		idleFor(1000);
		assertTrue(((TextView) l.findViewById(R.id.time_text)).getText().toString().matches("\\d\\d:\\d\\d"));

		waitFor(() -> new File(l.getFilesDir(), "adpic/b.png").exists());
		assertTrue(portal.asked("/iptv/images/pic-1.zip"));
		waitFor(() -> ((ImageView) l.findViewById(R.id.adpic)).getDrawable() != null);

		ImageView frame = (ImageView) l.findViewById(R.id.sel_image);
		l.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(465, ((AbsoluteLayout.LayoutParams) frame.getLayoutParams()).x);
		l.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(".VodActivity", started(l));
		l.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		l.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		assertEquals(890, ((AbsoluteLayout.LayoutParams) frame.getLayoutParams()).x);

		int[] tiles = { R.id.live, R.id.vod, R.id.apps, R.id.setup };
		String[] opens = { ".VideoNoActivity", ".VodActivity", ".AppsActivity", Settings.ACTION_WIFI_SETTINGS };
		int[] xs = { 252, 465, 678, 890 };
		for (int i = 0; i < 4; i++) {
			assertNotNull(((ImageView) l.findViewById(tiles[i])).getDrawable());
			assertFalse(l.findViewById(tiles[i]).isFocusable());
			l.findViewById(tiles[i]).performClick();
			assertEquals(opens[i], started(l));
			assertEquals(xs[i], ((AbsoluteLayout.LayoutParams) frame.getLayoutParams()).x);
		}

		// an archive without an adpic folder leaves the slideshow empty, and its worker alive
		portal.pages.put("/iptv/images/pic-2.zip", zip("other/c.png"));
		p.CTCSetScrollAdPic("pic-2.zip");
		List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			LauncherActivity l2 = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			waitFor(() -> new File(l2.getFilesDir(), "other/c.png").exists());
			Thread.sleep(300);
			idle();
			assertFalse(new File(l2.getFilesDir(), "adpic").exists());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(died.toString(), died.isEmpty());
	}

	@Test
	public void appsGridStartsTheClickedApp() {
		ValidateActivity start = startApp().get();
		bridge(start).showAppsUI();
		AppsActivity apps = next(start, AppsActivity.class);
		GridView grid = (GridView) apps.findViewById(R.id.gridWindow);
		assertEquals(1, grid.getAdapter().getCount());
		TextView cell = (TextView) grid.getAdapter().getView(0, null, grid);
		assertEquals(apps.getString(R.string.app_name), cell.getText().toString());
		grid.performItemClick(cell, 0, 0);
		Intent i = shadowOf(apps).getNextStartedActivity();
		assertEquals(ValidateActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void vodPageOpensPlayerAndOtherPages() throws Exception {
		ValidateActivity start = startApp().get();
		bridge(start).CTCStartVod();
		VodActivity vod = next(start, VodActivity.class);
		WebView web = (WebView) vod.findViewById(R.id.webView);
		assertEquals(epg + "/vod4.php?type=0&id=0&mtype=0&year=0&area=0&page=0", shadowOf(web).getLastLoadedUrl());
		onKey(web, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("javascript:on_keydown()", shadowOf(web).getLastLoadedUrl());
		VodActivity.PluginInterface p = (VodActivity.PluginInterface) shadowOf(web).getJavascriptInterface("Authentication");
		fromPage(() -> p.backActivity("vod4.php?page=1"));
		assertEquals(epg + "/vod4.php?page=1", shadowOf(web).getLastLoadedUrl());
		p.vodPlay(epg + "movie.mp4");
		VodPlayer player = next(vod, VodPlayer.class);
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		assertEquals(epg + "movie.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
	}

	@Test
	public void playlistIsAFloatingWindowAndReadsTheClickedId() throws Exception {
		startApp();
		PlaylistActivity pl = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		assertEquals(256, pl.getWindow().getAttributes().width);
		assertEquals(432, pl.getWindow().getAttributes().height);
		Method add = PlaylistActivity.class.getDeclaredMethod("addText", String.class, String.class);
		add.setAccessible(true);
		add.invoke(pl, "CCTV-1", "cmd-42");
		ListView list = (ListView) pl.findViewById(R.id.listView);
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen));
		try {
			list.performItemClick(null, 0, 0);
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString(), seen.toString().contains("ItemID onKeyDown :cmd-42"));
	}
}
