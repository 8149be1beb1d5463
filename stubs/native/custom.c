/*
 * Stand-in for the vendor's native library "custom" (loaded by com.velnero.iptv.gcustom).
 * The real library holds the customer build name, the vendor's hidden strings, the portal's
 * URL encoding and the p2p channel switch. None of that is available here, so this stand-in:
 *   custom()  - the customer name from the environment variable IPTV_CUSTOM, "" when unset;
 *   u(), string3() - hidden strings: always "" (no guess, no plain text of the real ones);
 *   j2(s)     - the portal's encoding is unknown: s is passed through ("" for null);
 *   s0(), s1() - the p2p switch: hands (id, server[, password]) on to the app's own
 *             MGplayer.sendHttpRequest(id, server, "switch_chan", password), which sends the
 *             command to the p2p client's port 127.0.0.1:9906; answers "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_custom(JNIEnv *env, jobject self) {
    return str(env, getenv("IPTV_CUSTOM"));
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_u(JNIEnv *env, jobject self) {
    return str(env, "");
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_string3(JNIEnv *env, jobject self) {
    return str(env, "");
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_j2(JNIEnv *env, jobject self, jstring value) {
    return value ? value : str(env, "");
}

/* ValidateActivity.tv.sendHttpRequest(id, server, "switch_chan", password) */
static jstring switch_chan(JNIEnv *env, jstring id, jstring server, jstring password) {
    jclass validate = (*env)->FindClass(env, "com/velnero/iptv/ValidateActivity");
    jfieldID field = (*env)->GetStaticFieldID(env, validate, "tv", "Lcom/velnero/iptv/MGplayer;");
    jobject tv = (*env)->GetStaticObjectField(env, validate, field);
    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tv), "sendHttpRequest",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallObjectMethod(env, tv, send, id, server, str(env, "switch_chan"), password);
    return str(env, "");
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_s0(JNIEnv *env, jobject self,
        jstring id, jstring server, jstring mac, jint mode) {
    return switch_chan(env, id, server, NULL);
}

JNIEXPORT jstring JNICALL Java_com_velnero_iptv_gcustom_s1(JNIEnv *env, jobject self,
        jstring id, jstring server, jstring password, jstring mac, jint mode) {
    return switch_chan(env, id, server, password);
}
