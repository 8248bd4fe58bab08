/*
 * Stand-in for the scan-jni native library: DexScanner's natives, forwarded to
 * stubs.natives.SignatureScanner, which does the work.
 */
#include <jni.h>

static jclass scanner(JNIEnv *env)
{
    return (*env)->FindClass(env, "stubs/natives/SignatureScanner");
}

JNIEXPORT jint JNICALL
Java_com_dalrotia_secdroid_engine_impl_apkscan_DexScanner_initMpse(JNIEnv *env, jobject self, jstring path)
{
    jclass c = scanner(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "initMpse", "(Ljava/lang/String;)I") : NULL;
    return m ? (*env)->CallStaticIntMethod(env, c, m, path) : -1;
}

JNIEXPORT jstring JNICALL
Java_com_dalrotia_secdroid_engine_impl_apkscan_DexScanner_tokenMatch(JNIEnv *env, jobject self, jint handle, jstring path)
{
    jclass c = scanner(env);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "tokenMatch", "(ILjava/lang/String;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, handle, path) : NULL;
}
