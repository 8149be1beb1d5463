package com.velnero.iptv;

class UrlStatus{
	
	int id         = 0;//id
	String name         = null;//channel 名称
	String image        = null;// icon 名称
	String url          = null;//地址
	String password     = null;//密码
	String type         = null;//类型
	
	String introduction  = null; // 频道简介
	
	/**
	 * Fixed at seven slots, so indexes outside 0 to 6 throw.
	 */
	String introductions[] = new String [7];//简介信息
	
	String source        = null;//源
	String introid       = null;//简介id
	 
}
