/*
 * Stores string settings in the private "data" preferences; value_1 returns "error" for an absent
 * key, and value_2 writes each value with commit, which waits for the write.
 */
package com.velnero.iptv;

import android.content.Context;
import android.content.SharedPreferences;

public class MGvalue
{
	public MGvalue(){}
	public String value_1(String key)
	{
		String val = "error";
		SharedPreferences sp = ValidateActivity.tv._this.getSharedPreferences("data", Context.MODE_PRIVATE);
		val = sp.getString(key, "error");
		return val;
	}
	
	public void value_2(String key, String val)
	{
		SharedPreferences mySharedPreferences = ValidateActivity.tv._this.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(key, val);
		editor.commit();
	}
}
