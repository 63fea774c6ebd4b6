/* The app's "urlContainer" library: a clip's video_id gives its file name under the search reply's host. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_youku_shamigui_util_URLContainer_nativeGetVideoURLByVideoID(JNIEnv *env, jclass cls, jstring vid)
{
    char name[512];
    const char *id = (*env)->GetStringUTFChars(env, vid, NULL);
    snprintf(name, sizeof(name), "%s.mp4", id);
    (*env)->ReleaseStringUTFChars(env, vid, id);
    return (*env)->NewStringUTF(env, name);
}
