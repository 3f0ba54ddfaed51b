/* Stand-in for the loader's native side, which no registry serves: answers the extensions'
   native callbacks by reporting each through LoaderAPI.trace with its name and arguments. */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *name, jint value, jstring text)
{
    char line[2048];
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (chars) {
        snprintf(line, sizeof line, "%s %d %s", name, value, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    } else {
        snprintf(line, sizeof line, "%s %d", name, value);
    }
    jclass api = (*env)->FindClass(env, "com/ideaworks3d/marmalade/LoaderAPI");
    jmethodID trace = (*env)->GetStaticMethodID(env, api, "trace", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, api, trace, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_s3eWebView_s3eWebViewFailed(JNIEnv *env, jobject self, jint handle, jstring url)
{
    report(env, "s3eWebViewFailed", handle, url);
}

/* The app leaves the address to the web view. */
JNIEXPORT jboolean JNICALL Java_s3eWebView_s3eWebViewLoading(JNIEnv *env, jobject self, jint handle, jstring url)
{
    report(env, "s3eWebViewLoading", handle, url);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_s3eWebView_s3eWebViewLoaded(JNIEnv *env, jobject self, jint handle, jstring url)
{
    report(env, "s3eWebViewLoaded", handle, url);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_s3eWebView_s3eWebViewExec(JNIEnv *env, jobject self, jint handle, jstring parameters)
{
    report(env, "s3eWebViewExec", handle, parameters);
}

JNIEXPORT void JNICALL Java_IwNUITabHostHelper_00024IwNUIOnTabChangeListener_onTabChangedNative(JNIEnv *env, jobject self, jint index)
{
    report(env, "onTabChangedNative", index, NULL);
}
