/*
 * Lets the user view and edit two addresses stored in the private "data" preferences under "epg"
 * and "update". Each address defaults to ValidateActivity.home_url when its key is absent.
 * onCreate loads both into text fields. Save, by click or by the Enter key, writes both fields
 * back and closes the screen, and Cancel closes it without writing. The activity is added to
 * ActivityStack on create and removed in onDestroy.
 */
package com.velnero.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetupActivity extends Activity {
	
	private TextView epgtitle = null;
	private EditText epgview = null;
	private TextView textUpdate = null;
	private EditText editUpdate = null;
	private Button savebutton = null;
	private Button cancelbutton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both window calls must come before setContentView, because requestWindowFeature throws
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); // 定义全屏参数
                
        setContentView(R.layout.setup);
        // Paired with the removal in onDestroy.
        ActivityStack.add(this);
        
        //标题
        epgtitle = (TextView)findViewById(R.id.textView1);
        // A text size given without a unit is in scaled pixels (sp).
        epgtitle.setTextSize(25);
        
        textUpdate = (TextView)findViewById(R.id.textUpdate);
        textUpdate.setTextSize(25);
        
        //获取参数值
        SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
	    // getString uses the default only when the key is missing, so a saved empty string comes
	    // back empty rather than as home_url.
	    String epg = settings.getString("epg", ValidateActivity.home_url);
	    String update = settings.getString("update", ValidateActivity.home_url);
	    
	    epgview = (EditText) findViewById(R.id.editText1);
	    // setHeight and setWidth fix the field's size in pixels, here 30 by 300.
	    epgview.setHeight(30);
	    epgview.setWidth(300);
	    epgview.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
		        
		        // Enter opens the soft keyboard and is consumed, so the field's own handling never
		        // sees it. Other keys return false and keep their normal behaviour, such as moving
		        // focus.
		        switch (keyCode) {
			        case KeyEvent.KEYCODE_ENTER:
			        	InputMethodManager imm = (InputMethodManager)getSystemService(
                        	      Context.INPUT_METHOD_SERVICE);
			        	imm.showSoftInput(epgview,0);  
			        	flag = true;
		        		break;
		        }
		        
		        return flag;
			}});
	    epgview.setText(epg);
	    
	    
	    editUpdate = (EditText) findViewById(R.id.editUpdate);
	    editUpdate.setHeight(30);
	    editUpdate.setWidth(300);
	    // Same Enter handling as the first field, for the update address.
	    editUpdate.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
		        
		        switch (keyCode) {
			        case KeyEvent.KEYCODE_ENTER:
			        	InputMethodManager imm = (InputMethodManager)getSystemService(
                        	      Context.INPUT_METHOD_SERVICE);
			        	imm.showSoftInput(editUpdate,0);  
			        	flag = true;
		        		break;
		        }
		        
		        return flag;
			}});
	    editUpdate.setText(update);
	    
	    //按钮
	    savebutton = (Button)findViewById(R.id.button1);
	    cancelbutton = (Button)findViewById(R.id.button2);
	    
	    //保存
	    savebutton.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean flag = false;
		        
		        switch (keyCode) {
			        // Returning true consumes Enter, so the button does not also turn the press
			        // into a click. Enter and a click therefore each run the save once through
			        // their own path.
			        case KeyEvent.KEYCODE_ENTER:
			        	SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
					    Editor epgvar = settings.edit();
				        
					    String epgtext = epgview.getText().toString();
					    // Each commit writes synchronously, and the second one also carries the
					    // "epg" edit already made in the same Editor. A field left empty is stored
					    // as an empty string.
					    epgvar.putString("epg", epgtext);
					    epgvar.commit();
					    
					    String updtext = editUpdate.getText().toString();
					    epgvar.putString("update", updtext);
					    epgvar.commit();
					    
					    // The screen closes only after both commits have returned.
					    finish();
			        	flag = true;
		        		break;
		        }
		        
		        return flag;
			}});
	    
	    savebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
				Editor epgvar = settings.edit();
				
			    String epgtext = epgview.getText().toString();
			    epgvar.putString("epg", epgtext);
			    epgvar.commit();
			    
			    String updtext = editUpdate.getText().toString();
			    epgvar.putString("update", updtext);
			    epgvar.commit();
				finish();
			}});
	    
	    //取消
	    cancelbutton.setOnKeyListener(new OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean flag = false;
		        
		        switch (keyCode) {
			        case KeyEvent.KEYCODE_ENTER:
			        	// Cancel leaves the stored values as they were, and edits in the fields
			        	// are dropped with the activity.
			        	finish();
			        	flag = true;
		        		break;
		        }
		        
		        return flag;
			}});
	    
	    cancelbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
	}
	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, mirroring the add in onCreate.
		ActivityStack.remove(this);
		super.onDestroy();
	}
}
