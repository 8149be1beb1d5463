/*
 * Java bindings for native media-player methods, which are backed by six native libraries.
 */
package com.velnero.iptv;

class gplayer{
	
	static {
        // These load once, in this order, when the class is initialized; any missing library
        // throws UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("rtmp");
        System.loadLibrary("mms");
        System.loadLibrary("udp");
        System.loadLibrary("udpserver");
        System.loadLibrary("mediaplayer");
    } 
	
    public native void mediaplayerinit();
    public native void mediaplayerexit();
   
    public native int   mediaplayerload(String url, int suggsiz);
    public native void  mediaplayerunload();
    
    public native String mediaplayerurl(String url, String type);
    public native int percen();
    public native int mediaplayerreopen();

}
