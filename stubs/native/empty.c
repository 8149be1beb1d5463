/*
 * Stand-in for the box's native libraries ffmpeg, rtmp, mms, udp and udpserver, which
 * com.velnero.iptv.gplayer loads before "mediaplayer". The app calls none of their functions
 * itself, so each is an empty library that only has to load.
 */
typedef int empty_library;
