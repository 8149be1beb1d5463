/*
 * Pages a list of item maps through a ListView, showing at most plistnum rows at once. setList
 * stores the list and the page count, and showItem rebuilds a SimpleAdapter over the current
 * page's slice whenever the page changes. Selection and paging work by absolute index, which
 * setSelection splits into page and row; onKeyDown flips pages when the D-pad moves past the first
 * or last visible row. setList must run before any selection or paging reaches showItem, which
 * reads tlist.
 */
package com.velnero.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MyListView extends ListView {
	Context mContext;
	ArrayList<HashMap<String, Object>> tlist;
	int plistnum = 0;
	int tlistnum = 0;
	/**
	 * Total pages and the zero-based current page, whose slice showItem shows.
	 */
	int tpage = 0;
	int page = 0;

	int beforeIndex = -1;

	public MyListView(Context context) {
		super(context);
		mContext = context;
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public int getSelectedItemPosition() {

		System.out.println("getSelectedItemPosition:" + super.getSelectedItemPosition());
		return super.getSelectedItemPosition();
	}

	@Override
	public void setSelection(int inx) {
		// Splits an absolute index into page and row: at 10 per page, inx 23 loads page 2 and
		// selects its row 3.
		if (plistnum > 0 && inx < tlist.size()) {
			page = inx / plistnum;
			System.out.println("setSelection:" + inx % plistnum + "page:"
					+ page + "inx:" + inx);
			showItem();

			int s = (inx % plistnum);
			System.out.println("=======setSelection:=======" + s);
			super.setSelection(s);
		} else {
			page = 0;
		}
	}

	/**
	 * listnum must be nonzero, since it is a divisor. The page count rounds up: 25 items at 10 per
	 * page gives tpage 3. A new list starts on its first page.
	 */
	public void setList(ArrayList<HashMap<String, Object>> list, int listnum) {
		this.tlist = list;
		this.tlistnum = list.size();
		this.page = 0;

		this.plistnum = listnum;
		this.tpage = this.tlistnum / this.plistnum;
		if (this.tlistnum % this.plistnum > 0) {
			this.tpage++;
		}
		showItem();

	}

	private void showItem() {

		ArrayList<HashMap<String, Object>> nlist = new ArrayList<HashMap<String, Object>>();
		// Indexes past the end are dropped, so 25 items at 10 per page leave page 2 with items 20
		// to 24.
		for (int ii = page * plistnum; ii < (page + 1) * plistnum; ii++) {
			if (ii <= tlist.size() - 1)
				nlist.add(tlist.get(ii));
		}

		SimpleAdapter adapter = new SimpleAdapter(mContext, nlist,
				R.layout.listitem, new String[] { "ItemView", "ItemId",
						"ItemTitle", "ItemView2" }, new int[] { R.id.ItemView,
						R.id.ItemId, R.id.ItemTitle, R.id.ItemView2 });

		this.setAdapter(adapter);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {

				// Bitmaps go straight into ImageViews; returning false leaves every other value to
				// SimpleAdapter's default binding.
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}

				return false;
			}

		});

	}

	/**
	 * direct 0 is up and 1 is down. Returns false if it flipped the page itself and true if
	 * ListView should handle the key; up from row 0 of page 2 at 10 per page selects index 19.
	 */
	public boolean selectedItem(int direct) {
		if (this.getSelectedItemPosition() <= 0 && direct == 0) {
			if (this.page > 0) {
				page--;
				System.out.println("selectedItem:"
						+ (page * plistnum + plistnum - 1));
				setSelection(page * plistnum + plistnum - 1);

				return false;
			} else
				return true;
		}
		if (this.getSelectedItemPosition() > plistnum - 2 && direct == 1) {
			if (this.page < this.tpage - 1) {
				this.page++;
				this.setSelection(page * plistnum);
				return false;

			} else
				return true;
		}

		return true;
	}

	/**
	 * Returns true and changes nothing on the first page; otherwise it selects the first row of
	 * the previous page.
	 */
	public boolean page_before() {

		if (this.page <= 0)
			return true;
		else {
			page--;
			this.setSelection(page * plistnum);
			return false;
		}
	}

	public boolean page_next() {

		if (this.page >= this.tpage - 1)
			return true;
		else {
			this.page++;
			this.setSelection(page * plistnum);
			return false;
		}
	}

	public int getPage() {
		return page;
	}

	public int getTotalPage() {
		return tpage;
	}

	public int getIndex() {

		// Page 2, row 3 at 10 per page gives 23.
		return page * plistnum + this.getSelectedItemPosition();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;

		// Digit keys skip ListView and return false, so they are left unhandled here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (selectedItem(0))
				ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (selectedItem(1))
				ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			break;
		default:
			System.out.println("MyListView:" + keyCode);
			ret = super.onKeyDown(keyCode, event);
			break;

		}
		return ret;

	}

}
