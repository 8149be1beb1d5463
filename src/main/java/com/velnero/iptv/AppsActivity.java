/*
 * Shows every launchable activity on the device in a grid and starts the one the user picks.
 * onCreate asks the package manager once for main/launcher activities and keeps the result in
 * mApps. The inner adapter and the click listener both read that list by position, so the cell the
 * user picks and the component that is started come from the same entry.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

public class AppsActivity extends Activity{
	
	private GridView mGrid = null;
	private List<ResolveInfo> mApps = null;
	private AdapterView.OnItemClickListener mListener = null;

	
	public class AppsAdapter extends BaseAdapter{

		@Override
		public final int getCount() {
			return mApps.size();
		}

		@Override
		public final Object getItem(int pos) {
			return mApps.get(pos);
		}

		@Override
		public final long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses the recycled view when the grid supplies one, and otherwise builds a 120×120
		 * cell. The icon and label are set again for pos in both cases, so a reused cell never
		 * keeps the previous app's content.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView textView = null;
			
			if(v == null){
				textView = new TextView(AppsActivity.this);
				textView.setLayoutParams(new GridView.LayoutParams(120, 120));
			}else{
				textView = (TextView)v;
			}
			
			ResolveInfo info = mApps.get(pos);
			Drawable dr = info.activityInfo.loadIcon(getPackageManager());
			// setCompoundDrawables draws using the drawable's bounds, so they must be set here,
			// giving an 80×80 icon above the label.
			dr.setBounds(0, 0, 80, 80);
			
			textView.setCompoundDrawables(null, dr, null, null);
			textView.setText(info.activityInfo.loadLabel(getPackageManager()));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			
			return textView;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appslayout);
		
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// mApps must be filled before the adapter is attached below, because getCount reads
		// mApps.size().
		mApps = getPackageManager().queryIntentActivities(intent, 0);
		
		for(ResolveInfo info : mApps){
			System.out.println(info.activityInfo.packageName + "\n" + info.activityInfo.name);
		}
		
		mGrid = (GridView)findViewById(R.id.gridWindow);
		
		mListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ResolveInfo info = mApps.get(position);
				// A component built from the package and class name makes the intent explicit, so
				// exactly the chosen activity is launched.
				ComponentName cmp = new ComponentName(info.activityInfo.packageName,
						info.activityInfo.name);
				
				Intent intent = new Intent();
				intent.setComponent(cmp);
				startActivity(intent);
			}
		};
		
		mGrid.setOnItemClickListener(mListener);
		mGrid.setAdapter(new AppsAdapter());
	}
}
