/*
 * Runs the chuangshi build end to end under Robolectric, driving the portal bridge and remote keys
 * against the mini player and About screens. startApp, bridge, next, waitFor and idleFor come from
 * TestSupport, and the key helpers come from PlayersTest.
 */
package com.velnero.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The customer build "chuangshi" (run with IPTV_CUSTOM=chuangshi, see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class ChuangshiTest extends TestSupport {
	@Test
	public void miniPlayerPlaysInTheWindowThenFullScreen() throws Exception {
		ValidateActivity start = startApp().get();
		assertEquals("chuangshi", ValidateActivity.tv.custom());
		ValidateActivity.PluginInterface p = bridge(start);
		p.CTCAddType("0", "全部频道");
		p.CTCAddType("2", "卫视");
		// The guide text is "HH:MM#title" pairs joined by "|"; here the programmes are at 00:00
		// and 23:59.
		p.CTCAddUrl(1, epg + "live/cctv1.m3u8", "default.png", "CCTV-1", "00:00#早间新闻|23:59#晚间新闻", "1", "TV_CCTV1");
		p.CTCAddUrl(2, epg + "live/hunan.m3u8", "default.png", "湖南卫视", null, "5", "TV_HUNAN", "hd");
		p.CTCAddUrl(2, epg + "live/dongfang.m3u8", "default.png", "东方卫视", null, "7", "TV_DONGFANG");
		p.CTCSetLivePanal(1);
		p.CTCStartApp();
		VideoMiniActivity v = next(start, VideoMiniActivity.class);
		// The mini player shows this toast once it has started, so waiting for it proves startup
		// finished.
		waitFor(() -> ShadowToast.showedToast(v.getString(R.string.player14_text)));

		ListView rows = (ListView) v.findViewById(R.id.listView);
		assertEquals("全部频道", ((TextView) v.findViewById(R.id.textView_list_title)).getText().toString());
		rows.setSelection(0);
		idleFor(100);
		ListView guide = (ListView) v.findViewById(R.id.preview_listView);
		// CCTV-1's guide has two entries, so selecting row 0 must produce two guide rows.
		assertEquals(2, guide.getAdapter().getCount());
		TextView now = (TextView) guide.getAdapter().getView(0, null, guide).findViewById(R.id.PreviewTime);
		// At any time of day the 00:00 programme has started, so row 0 is expected in the
		// current-programme orange.
		assertEquals(Color.rgb(255, 136, 0), now.getCurrentTextColor());

		rows.performItemClick(null, 0, 0);
		VideoView video = (VideoView) v.findViewById(R.id.videoView);
		PlayersTest.waitPath(video, epg + "live/cctv1.m3u8");
		assertEquals("CCTV-1", ((TextView) v.findViewById(R.id.currentView)).getText().toString());
		assertEquals(640, ((AbsoluteLayout.LayoutParams) video.getLayoutParams()).width);
		// The chosen channel number 1 is saved zero-padded to three digits.
		assertEquals("001", v.getSharedPreferences("data", 0).getString("record_id", null));

		// A second click on the already playing row switches to full screen rather than reloading.
		rows.performItemClick(null, 0, 0);
		AbsoluteLayout.LayoutParams full = (AbsoluteLayout.LayoutParams) video.getLayoutParams();
		assertEquals(0, full.x);
		assertEquals(1280, full.width);
		assertEquals(720, full.height);
		assertEquals(View.VISIBLE, v.findViewById(R.id.videoFullInfo).getVisibility());
		assertEquals("CCTV-1", ((TextView) v.findViewById(R.id.textView1)).getText().toString());
		// The neighbours wrap round the channel list: before index 0 comes the last channel
		// (东方卫视), and after it comes 湖南卫视.
		assertEquals("上一频道：东方卫视", ((TextView) v.findViewById(R.id.textView2)).getText().toString());
		assertEquals("下一频道：湖南卫视", ((TextView) v.findViewById(R.id.textView3)).getText().toString());
		assertEquals(v.getString(R.string.player4_text) + "23:59 晚间新闻", ((TextView) v.findViewById(R.id.textView5)).getText().toString());
		// Measuring with exact 1280x720 specs checks the fill mode: the view keeps the whole box
		// instead of fitting the video's aspect.
		video.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		assertEquals(1280, video.getMeasuredWidth());
		assertEquals(720, video.getMeasuredHeight());

		// BACK in full screen asks first: its release leaves the player open
		PlayersTest.key(v, KeyEvent.KEYCODE_BACK);
		PlayersTest.release(v, KeyEvent.KEYCODE_BACK);
		assertFalse(v.isFinishing());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);

		// with a category shown, a typed number marks that channel's own row
		rows.performItemClick(null, 0, 0);
		PlayersTest.key(v, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("卫视", ((TextView) v.findViewById(R.id.textView_list_title)).getText().toString());
		// Within 卫视, row 1 is 东方卫视, so the path must switch to its stream.
		rows.performItemClick(null, 1, 0);
		PlayersTest.waitPath(video, epg + "live/dongfang.m3u8");
		rows.performItemClick(null, 1, 0);
		assertEquals(1280, ((AbsoluteLayout.LayoutParams) video.getLayoutParams()).width);
		// After a typed digit the screen waits about two seconds, so idleFor(2000) lets the number
		// take effect before the selection is read.
		PlayersTest.key(v, KeyEvent.KEYCODE_5);
		idleFor(2000);
		assertEquals("005", ((java.util.HashMap<?, ?>) rows.getSelectedItem()).get("ItemId"));
	}

	@Test
	public void aboutLeavesOutTheVersionLine() {
		ValidateActivity start = startApp().get();
		// The proxy name set through the bridge appears in the About text followed by a newline.
		bridge(start).CTCProxyName("代理商");
		// Menu item id 3 opens AboutActivity from the start screen.
		start.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
		AboutActivity a = next(start, AboutActivity.class);
		assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.textView7)).getText().toString());
		assertEquals("代理商\n", ((TextView) a.findViewById(R.id.textView9)).getText().toString());
	}
}
