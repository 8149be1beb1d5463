/*
 * Fetches a weather report from the server and reads single fields out of it. getWeatherJson must
 * run first, since it stores the server's reply in json. Each getter then parses that same string
 * afresh and reads one key from its weatherinfo object. Until a reply is stored, or whenever
 * parsing fails, the getters return null.
 */
package com.velnero.iptv;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
	
	// Raw server response; all fields are read from its "weatherinfo" object
	String json = null;
	
	public void getWeatherJson(String city){
		
		// The request URL comes only from the MGplayer.epg base, and each call overwrites the
		// earlier reply in json.
		String cmd = MGplayer.epg + "/admin/weather_run.php";
		
		json = ValidateActivity.tv.sendServerCmd(cmd);
		
	}
	
	/**
	 * Returns null if no reply is stored, the reply is empty, or it is not valid JSON or lacks
	 * weatherinfo or temp1. Every other getter follows this pattern with its own key.
	 */
	public String getTemp1(){
		
		String value = null;
		
		// The length check skips parsing an empty reply, which would only raise a JSONException.
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("temp1");
		} catch (JSONException e1) {
			// A failure is only logged, so value stays null and callers must check for it.
			e1.printStackTrace();
		}
		
		return value;
		
	}
	public String getTemp2(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("temp2");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	public String getTemp3(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("temp3");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	
	public String getWeather1(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("weather1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	public String getWeather2(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("weather2");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	public String getWeather3(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("weather3");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	
	public String getWind1(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("wind1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	
	public String getWind2(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("wind2");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	public String getWind3(){
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("wind3");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}
	
	
	
	/**
	 * Like the other getters, this parses the whole reply on every call, so reading all ten fields
	 * parses the same string ten times.
	 */
	public String getCity(){// city
		
		String value = null;
		
		if(json != null && json.length() > 0)
		try {
			JSONObject js = new JSONObject(json);
			value = js.getJSONObject("weatherinfo").getString("city");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return value;
		
	}

}
