/*
 * Reads a channel's weekly programme page into a "time#title|" string and exchanges such strings
 * with the server at MGplayer.epg. getPreview cuts out the timetable table and skips its header
 * row. For each later row it takes the first cell as the time and the next cell as the title,
 * removing one link tag. The private string helpers return null or -1 for null input, so a missing
 * table or row ends the scan. tvmaoGetRight checks such a string for an evening entry, and week
 * maps a day number to the week value used in the page address.
 */
package com.velnero.iptv;

import java.net.URLEncoder;
import java.util.HashMap;

public class Tvmao {
    //获取预览
    public String getPreview(String id, String week) {
		String out = null;
		
		//获取url
		String url = "http://m.tvmao.com/program/" + id + "-w" + week + ".html";
		
		String content = ValidateActivity.tv.sendServerCmd(url);
    	content = strstr(content, "<table class=\"timetable\">");
    	// If the page has no timetable, content is null here and posi is -1, so the loop below
    	// stops at once and the method returns null.
    	int posi = strpos(content, "</table>");
    	// A page cut short before "</table>" keeps all that came.
    	if ( posi >= 0 ) {
    		content = substr(content, 0, posi);
    	}
    	   	
    	String time = null;
    	String value = null;
    	
    	int tc = 0;
    	
    	while (true) {
    		//遍历<tr 抓取不可以删除</tr
    		content = strstr(content, "<tr");
			posi = strpos(content, "</tr>");
			// A row cut short before "</tr>" ends the table.
			if ( posi < 0 ) {
				break;
			}
    		String subcontent = substr(content, 0, posi);
    		
    		tc ++;
    		// The first row is the table header.
    		if ( tc <= 1) {
    			//跳过表头
    	    	content = strstr(content, "</tr>");
    	    	if ( content == null ) {
    	    		break;
    	    	}
    	    	continue;
    		}
    		
    		subcontent = strstr(subcontent, "<td>");
			posi = strpos(subcontent, "</td>");
    		// Offset 4 skips "<td>" itself, and posi + 4 + 1 below lands just past this cell's
    		// "</td>".
    		time = substr(subcontent, 4, posi);
    		
    		System.out.println("time = "+time);
    		
    		//获取value
    		subcontent = substr(subcontent, posi + 4 + 1);
    		
    		// Only a link inside the programme cell (before its "</td>") is taken apart.
    		if ( strpos(subcontent, "<a") < 0 || strpos(subcontent, "<a") > strpos(subcontent, "</td>") ) {
    			subcontent = strstr(subcontent, "<td>");
    			posi = strpos(subcontent, "</td>");
    			value = substr(subcontent, 4, posi);
    		} else { //回看内容
    			subcontent = strstr(subcontent, "<td>");
    			posi = strpos(subcontent, "</td>");
    			value = substr(subcontent, 4, posi);
    			
    			//抓</a>内容
    			int sa0 = strpos(value, "<a");
    			int sa1 = strpos(value, ">");
    			int ea = strpos(value, "</a>");
    			String sv0 = substr(value, 0, sa0);
    			String sv1 = substr(value, sa1 + 1, ea);
    			String ev = substr(value, ea + 4);
    			
    			// Keeps the text around the link plus its inner text, taking the first ">" as the
    			// end of the opening tag. For example, "<a href="x">News</a> live" gives "News
    			// live".
    			value = sv0 + sv1 + ev;
    			
    			System.out.println("value = "+value);
    		}
    		
    		// strlen gives -1 for null, so a row missing either cell is left out.
    		if ( strlen(time) > 0 && strlen(value) > 0  ) {
    			if ( out != null ) {
    				out += time + "#" + value;
    			} else {
    				out = time + "#" + value;
    			}
    		}
    		
    		//继续
    		content = strstr(content, "</tr>");
    		if ( content != null ) {
    			if ( strlen(time) > 0 && strlen(value) > 0 ) {
    				// Each kept row is followed by "|", the last one included, for example
    				// "19:00#News|19:30#Weather|".
    				out += "|";
    			}
    		} else {
    			break;
    		}
    	} //遍历结束
		
    	System.out.println("getPreview="+out);
    	
		return out;
	}
    
    //是否为tvmao频道ID
    public boolean isTvmaoID(String id) {
		// Returns false only for ids longer than 4 characters that contain "TV_" or "Channel_",
		// such as "TV_12". Null and short ids give true.
		if ( id != null && id.length() > 4 ) {
			if ( strstr(id, "TV_") != null || strstr(id, "Channel_") != null ) {
				return false;	
			}
		}
		
		return true;
	}
	
    //检查是否有18点以后的节目
	public boolean tvmaoGetRight(String out) {
		if ( out != null && out.length() > 4 ) {
			// A trailing "|" adds no empty item, because split drops trailing empty strings. The
			// result is true at the first entry whose hour is 18 or more, such as "18:05#B". A
			// null string, or one of 4 characters or fewer, also gives true.
			String [] pv = out.split("\\|");
			//获取时间
			for (int ii = 0; ii < pv.length; ii++) {
				String [] pvi = pv[ii].split("#");
				HashMap<String, String> kv = new HashMap<String, String>();
				if ( pvi.length >= 2 ) {

					String [] time = pvi[0].split(":");

					if ( time.length >= 2 ) {
						if ( Integer.parseInt(time[0]) >= 18 ) {
							return true;
						}
					}
				}
			}
		} else { 
			//如果没有获取到预览
			return true;
		}
			
		
		return false;
	}
	
	
	//服务器获取预览
	public String getPreviewForServer(String id) {
		String out = null;
		
		// Null for a null or empty id, otherwise whatever sendServerCmd returns.
		if ( id != null && id.length() > 0 ) {
			String url = MGplayer.epg + "/admin/getpreview.php?id=" + id;
			out = ValidateActivity.tv.sendServerCmd(url);
		}
		
		return out;
	}
	
	//设置服务器预览
	public void setPreviewToServer(String id, String preview) {
		// Nothing is sent unless preview has more than 4 characters, and only preview is
		// URL-encoded.
		if ( id != null && preview != null && id.length() > 0 && preview.length() > 4 ) {
			String url = MGplayer.epg + "/admin/setpreview.php?id=" + id+"&preview="+URLEncoder.encode(preview);
			ValidateActivity.tv.sendServerCmd(url);
		}
	}
	
	//按日期设置服务器预览
	public void setPreviewsToServer(String date, String id, String preview) {
		if ( ( id != null && preview != null && date != null ) && 
				id.length() > 0 && preview.length() > 4 && date.length() > 0) {
			
			String url = MGplayer.epg + "/admin/previews_set.php?date=" + date +"&id=" + id+"&preview="+URLEncoder.encode(preview);
			ValidateActivity.tv.sendServerCmd(url);
		}
	}
		
    //获取tvmao星期
	public String week(int nId) {
		String week = "1";

			// 1 maps to "7", and 2 through 7 map to "1" through "6". Any other number gives "1".
			switch(nId) {
			case 1: 
				week = "7"; 
				break;
			case 2:
				week = "1"; 
				break;
			case 3:
				week = "2"; 
				break;
			case 4:
				week = "3"; 
				break;
			case 5:
				week = "4"; 
				break;
			case 6:
				week = "5"; 
				break;
			case 7:
				week = "6"; 
				break;
			default:
				week = "1"; 
				break;
			}
		
		return week;	
	}
	
	//查找字符串
	private String strstr(String content, String posi) {
    	if ( content == null || posi == null ) {
    		return null;
    	}
    	
    	if ( content.indexOf(posi) >= 0 ) {
    		// Returns the tail starting at the first match, so ("abc<tr>x", "<tr") gives "<tr>x".
    		return content.substring(content.indexOf(posi));
    	}
    	
    	return null;
	}
    
    //获取字符串位子
    private int strpos(String content, String posi) {	
    	if ( content == null || content == null || posi == null) {
    		return -1;
    	}
    	
    	return content.indexOf(posi);
    }
    
    //截取字符串
    private String substr(String content, int start, int end) {
    	if ( content == null ) {
    		return null;
    	}
    	
    	// Only null is passed through, and indexes out of range throw
    	// StringIndexOutOfBoundsException.
    	return content.substring(start, end);
    }

    //截取字符串
    private String substr(String content, int start) {
    	if ( content == null ) {
    		return null;
    	}
    	
    	return content.substring(start);
    }

    //获取字符串大小
    private int strlen(String content) {
    	if ( content == null ) {
    		return -1;
    	}
    	
    	return content.length();
    }
}
