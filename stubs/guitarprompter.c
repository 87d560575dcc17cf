/* Stand-in for the app's native library guitarprompter, which is not in this source.
   It holds only the function that MainActivity calls, and prints the folder it is handed. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_lantevel_guitarprompter_MainActivity_onImportToLibraryDone(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    printf("library: %s\n", p);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
