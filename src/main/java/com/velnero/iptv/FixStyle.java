/*
 * Sets a ListView's layout height to the given spc value and leaves the view untouched when it has
 * no adapter yet.
 */
package com.velnero.iptv;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FixStyle {
	public static void setListViewHeightBasedOnChildren(ListView listView,int spc) {
	    ListAdapter listAdapter = listView.getAdapter();   
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }
	    
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = spc;
	    listView.setLayoutParams(params);
	}

}
