/*
 * Java bindings for methods that are implemented in the native custom library.
 */
package com.velnero.iptv;

class gcustom{
	
	static {
        // Runs once when the class is initialized, before any native method can be called; a
        // missing library throws UnsatisfiedLinkError.
        System.loadLibrary("custom");
    } 
    
    public native String custom();  
    
    
    public native String getg();
    public native String u();  
    public native String j2(String value);  
    public native String getinfo2index(String indexUrl, String index);
    public native String s0(String host, String name, String extra, int mode);
    public native String s1(String host, String name, String extra, String extra2, int mode);
    public native String ff0();
    public native String ff1();
    public native String ff2();
    public native String string3();
}
