/*
 * Stand-in for the box's native player library "mediaplayer" (loaded by com.velnero.iptv.gplayer
 * after ffmpeg, rtmp, mms, udp and udpserver, which are empty stand-ins). The real library pulls
 * rtmp/udp/mms streams and serves them as TS on a local port; no player exists here, so:
 * init, exit and unload do nothing; load answers the port the app falls back to (8084), or -1
 * for an empty url; reopen answers 0 (nothing to reopen).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerinit(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerexit(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_velnero_iptv_gplayer_mediaplayerunload(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL Java_com_velnero_iptv_gplayer_mediaplayerload(JNIEnv *env, jobject self,
        jstring url, jint suggsiz) {
    if (url == NULL || (*env)->GetStringLength(env, url) == 0)
        return -1;
    return 8084;
}

JNIEXPORT jint JNICALL Java_com_velnero_iptv_gplayer_mediaplayerreopen(JNIEnv *env, jobject self) {
    return 0;
}
