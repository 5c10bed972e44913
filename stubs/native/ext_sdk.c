/*
 * Stands in for the chat engine, the native library ext_sdk that com.weldania.ChatSdkPackage loads
 * (the real one can't be had). Only the entry point com.weldania.rn.ExtSdkApiRN declares: each call
 * is answered from its input as {"method":...,"params":...}, and the engine notifies the call's
 * notifyCallbackId with that answer through the module's onEngineEvent. An empty method is an error.
 * Built by the pom with gcc into target/native/libext_sdk.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_weldania_rn_ExtSdkApiRN_nativeCallMethod(JNIEnv *env, jobject self, jstring method, jstring params) {
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    if (m == NULL || m[0] == '\0') {
        if (m) (*env)->ReleaseStringUTFChars(env, method, m);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "ext_sdk: empty method");
        return NULL;
    }
    const char *p = params ? (*env)->GetStringUTFChars(env, params, NULL) : "null";
    char *answer = malloc(2 * strlen(m) + strlen(p) + 32);
    char *out = answer + sprintf(answer, "{\"method\":\"");
    for (const char *c = m; *c; c++) {
        if (*c == '"' || *c == '\\') *out++ = '\\';
        *out++ = *c;
    }
    sprintf(out, "\",\"params\":%s}", p);
    (*env)->ReleaseStringUTFChars(env, method, m);
    if (params) (*env)->ReleaseStringUTFChars(env, params, p);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);

    jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onEngineEvent",
                                            "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, onEvent, method, result);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}
