/*
 * A SimpleAdapter that recolours each row's PreviewText and PreviewTime relative to a current
 * index, so that one row stands out from the rows before and after it. setCurrentIndex only stores
 * the index, and a row changes colour when getView next runs for it.
 */
package com.velnero.iptv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

class MySimpleAdapter extends SimpleAdapter {

	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);

	}

	/**
	 * Starts at 0, so row 0 is marked until setCurrentIndex is called.
	 */
	private int current_index = 0;

	public void setCurrentIndex(int index) {
		current_index = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Rows before current_index are greyed, the row at it is orange and later rows are white
		// (the rows' own colour), so a recycled view loses its earlier colour.
		if (position < current_index) {
			if (v != null) {
				// Every row layout must hold both TextViews; otherwise the lookup returns null and
				// setTextColor throws.
				TextView vh = (TextView) v.findViewById(R.id.PreviewText);

				TextView vt = (TextView) v.findViewById(R.id.PreviewTime);

				vh.setTextColor(Color.rgb(119, 119, 119));
				vt.setTextColor(Color.rgb(119, 119, 119));

			}

		}

		else if (position == current_index) {

			if (v != null) {
				TextView vh = (TextView) v.findViewById(R.id.PreviewText);
				TextView vt = (TextView) v.findViewById(R.id.PreviewTime);

				vh.setTextColor(Color.rgb(255, 136, 0));
				vt.setTextColor(Color.rgb(255, 136, 0));

			}

		}

		else if (v != null) {
			TextView vh = (TextView) v.findViewById(R.id.PreviewText);
			TextView vt = (TextView) v.findViewById(R.id.PreviewTime);

			vh.setTextColor(Color.rgb(255, 255, 255));
			vt.setTextColor(Color.rgb(255, 255, 255));
		}
		return v;
	}

}
