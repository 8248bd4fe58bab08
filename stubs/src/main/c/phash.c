/*
 * Stand-in for the phash native library: Jni's natives, forwarded to stubs.natives.Hashes,
 * which does the work.
 */
#include <jni.h>

static jstring forward(JNIEnv *env, const char *name, jstring arg)
{
    jclass c = (*env)->FindClass(env, "stubs/natives/Hashes");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, arg) : NULL;
}

JNIEXPORT jstring JNICALL
Java_com_misarel_similar_engine_Jni_Getphash(JNIEnv *env, jobject self, jstring imgPath)
{
    return forward(env, "phash", imgPath);
}

JNIEXPORT jstring JNICALL
Java_com_misarel_similar_engine_Jni_Getshash(JNIEnv *env, jobject self, jstring input)
{
    return forward(env, "simhash", input);
}
