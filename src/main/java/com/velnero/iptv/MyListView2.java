/*
 * A ListView that prints each key-down code to standard output under the MyListView prefix, then
 * passes the key to ListView's default handling unchanged.
 */
package com.velnero.iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public class MyListView2 extends ListView {
	Context mContext;

	public MyListView2(Context context) {
		super(context);
		mContext = context;
	}

	public MyListView2(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
	}

	public MyListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		System.out.println("MyListView:" + keyCode);

		return super.onKeyDown(keyCode, event);
	}

}
