package com.velnero.iptv;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * MySimpleAdapter for guide rows chosen by their PreviewTime rather than by index.
 */
class MySimpleAdapter2 extends MySimpleAdapter {
	private List<? extends Map<String, ?>> data;

	public MySimpleAdapter2(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	/* a past day: every row greyed */
	public void setAllTimeout() {
		setCurrentIndex(Integer.MAX_VALUE);
	}

	/* the row whose PreviewTime is time ("HH:MM") is current: it is orange, those before grey */
	public void setCurrentTime(String time) {
		int index = -1;
		for (int i = 0; i < data.size() && index < 0; i++) {
			if (time.equals(data.get(i).get("PreviewTime")))
				index = i;
		}
		setCurrentIndex(index);
	}
}
