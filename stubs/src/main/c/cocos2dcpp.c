/*
 * Stand-in for the game's native library (cocos2d-x engine and game code). It holds the
 * DefinedData key-value store, and the CBGameJniCallback results are logged (tag "cocos2dcpp").
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    char *key;
    char *value;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *copy(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

/* isSave asks to keep the value across runs; this stand-in keeps it for the process only. */
JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_DefinedData_setDefinedData(JNIEnv *env, jclass cls, jstring key, jstring value, jboolean isSave)
{
    char *k = copy(env, key);
    if (k == NULL)
        return;
    char *v = copy(env, value);
    pthread_mutex_lock(&lock);
    struct entry *e = entries;
    while (e != NULL && strcmp(e->key, k) != 0)
        e = e->next;
    if (e == NULL) {
        e = calloc(1, sizeof(struct entry));
        e->key = k;
        e->next = entries;
        entries = e;
    } else {
        free(k);
        free(e->value);
    }
    e->value = v;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_com_alnebex_platform_api_DefinedData_getDefinedData(JNIEnv *env, jclass cls, jstring key)
{
    char *k = copy(env, key);
    jstring result = NULL;
    if (k == NULL)
        return NULL;
    pthread_mutex_lock(&lock);
    for (struct entry *e = entries; e != NULL; e = e->next) {
        if (strcmp(e->key, k) == 0) {
            result = e->value ? (*env)->NewStringUTF(env, e->value) : NULL;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(k);
    return result;
}

static void report(JNIEnv *env, const char *callback, int status, jstring a, jstring b, jstring c)
{
    char *sa = copy(env, a), *sb = copy(env, b), *sc = copy(env, c);
    size_t size = strlen(callback) + 64 + (sa ? strlen(sa) : 0) + (sb ? strlen(sb) : 0) + (sc ? strlen(sc) : 0);
    char *text = malloc(size);
    snprintf(text, size, "%s status=%d %s%s%s%s%s", callback, status,
             sa ? sa : "", sb ? " " : "", sb ? sb : "", sc ? " " : "", sc ? sc : "");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (i != NULL)
        (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, text));
    free(text);
    free(sa);
    free(sb);
    free(sc);
}

JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_CBGameJniCallback_nativeInitResultCallback(JNIEnv *env, jclass cls, jint status, jstring extraData)
{
    report(env, "nativeInitResultCallback", status, extraData, NULL, NULL);
}

JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_CBGameJniCallback_nativeLoginResultCallback(JNIEnv *env, jclass cls, jint status, jstring account, jstring token, jstring extraData)
{
    report(env, "nativeLoginResultCallback", status, account, token, extraData);
}

JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_CBGameJniCallback_nativeLogoutCallback(JNIEnv *env, jclass cls, jint status, jstring extraData)
{
    report(env, "nativeLogoutCallback", status, extraData, NULL, NULL);
}

JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_CBGameJniCallback_nativeFloatMenuCallback(JNIEnv *env, jclass cls, jint status, jstring extraData)
{
    report(env, "nativeFloatMenuCallback", status, extraData, NULL, NULL);
}

JNIEXPORT void JNICALL
Java_com_alnebex_platform_api_CBGameJniCallback_nativePayCallback(JNIEnv *env, jclass cls, jint status, jstring extraData)
{
    report(env, "nativePayCallback", status, extraData, NULL, NULL);
}
