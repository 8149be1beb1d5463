/*
 * A full-screen playlist window that joins ActivityStack when created and leaves it when
 * destroyed. Rows come from addText, each a map holding a title and a command string shown through
 * listitem, and clicking a row prints its ItemId. The window is sized from the display, and the
 * media player and surface callbacks it declares do nothing.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistActivity extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private ListView list;

	private ArrayList<HashMap<String, String>> mylist;

	private HashMap<String, String> map;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.playlist);
		ActivityStack.add(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		list = (ListView) findViewById(R.id.listView);
		mylist = new ArrayList<HashMap<String, String>>();

		list.setTextFilterEnabled(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The row item is the map addText stored, so ItemId holds the cmd it was given.
				HashMap<String, String> map = (HashMap<String, String>) list
						.getItemAtPosition(position);
				String ItemID = map.get("ItemId");

				System.out.println("ItemID onKeyDown :" + ItemID);

			}
		});

		Display d = getWindowManager().getDefaultDisplay();
		Window window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		// A 1920 by 1080 display gives a 384 by 648 window.
		wl.width = (int) (d.getWidth() * 0.20);
		wl.height = (int) (d.getHeight() * 0.60);
		// 设置窗口位置相对于屏幕中央的x,y坐标
		wl.x = -450;
		wl.y = -10;

	}

	/**
	 * Each call appends to mylist and sets a new adapter over the whole list, so every call
	 * rebuilds all rows.
	 */
	private void addText(String name, String cmd) {
		System.out.println("addText: " + name);
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("ItemTitle", name);
		map.put("ItemId", cmd);
		mylist.add(map);

		SimpleAdapter mSchedule = new SimpleAdapter(this,
				mylist,// 数据来源
				R.layout.listitem,// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				// ListItem的XML文件里面的两个TextView ID
				new String[] { "ItemTitle", "ItemId" }, new int[] {
						R.id.ItemTitle, R.id.ItemId });
		// 添加并且显示
		list.setAdapter(mSchedule);

	}

	// 缓冲进度改变时
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {

	}

	// 播放完成时
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Pairs with ActivityStack.add in onCreate.
	 */
	protected void onDestroy() {
		super.onDestroy();

		ActivityStack.remove(this);

	}

	// 初始化完毕时
	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
