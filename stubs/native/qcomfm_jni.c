/*
 * libqcomfm_jni_1_0: a stand-in for the JNI library of Qualcomm's FM library, not the real
 * thing. It binds the private natives of qcom.fmradio.FmReceiver (also a stand-in) to the
 * simulated tuner in tuner.c. Frequencies are in kHz.
 */
#include "tuner.h"

#define FN(name) Java_qcom_fmradio_FmReceiver_##name

static jstring to_string(JNIEnv *env, const char *text)
{
    return text != NULL ? (*env)->NewStringUTF(env, text) : NULL;
}

JNIEXPORT jboolean JNICALL FN(nativeEnable)(JNIEnv *env, jclass clazz,
        jint lower, jint upper, jint spacing)
{
    tuner_open(env);
    if (!tuner_set_band(lower, upper, spacing))
        return JNI_FALSE;
    return tuner_power_up(lower) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativeDisable)(JNIEnv *env, jclass clazz)
{
    tuner_close();
}

JNIEXPORT jboolean JNICALL FN(nativeConfigure)(JNIEnv *env, jclass clazz,
        jint lower, jint upper, jint spacing)
{
    return tuner_set_band(lower, upper, spacing) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeTune)(JNIEnv *env, jclass clazz, jint khz)
{
    return tuner_tune(khz) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(nativeGetFrequency)(JNIEnv *env, jclass clazz)
{
    return tuner_frequency();
}

JNIEXPORT jint JNICALL FN(nativeSeek)(JNIEnv *env, jclass clazz, jint from, jboolean up)
{
    return tuner_seek(from, up);
}

JNIEXPORT jintArray JNICALL FN(nativeScan)(JNIEnv *env, jclass clazz, jint max)
{
    int found[TUNER_MAX_STATIONS];
    jint khz[TUNER_MAX_STATIONS];
    jintArray result;
    int i, count;

    if (max > TUNER_MAX_STATIONS)
        max = TUNER_MAX_STATIONS;
    count = max > 0 ? tuner_scan(found, max) : 0;
    for (i = 0; i < count; i++)
        khz[i] = found[i];
    result = (*env)->NewIntArray(env, count);
    if (result != NULL && count > 0)
        (*env)->SetIntArrayRegion(env, result, 0, count, khz);
    return result;
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jclass clazz)
{
    tuner_stop();
}

JNIEXPORT void JNICALL FN(nativeClearStop)(JNIEnv *env, jclass clazz)
{
    tuner_clear_stop();
}

JNIEXPORT jboolean JNICALL FN(nativeStopped)(JNIEnv *env, jclass clazz)
{
    return tuner_stopped() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(nativeGetPs)(JNIEnv *env, jclass clazz)
{
    return to_string(env, tuner_ps());
}

JNIEXPORT jstring JNICALL FN(nativeGetRt)(JNIEnv *env, jclass clazz)
{
    return to_string(env, tuner_rt());
}

JNIEXPORT jint JNICALL FN(nativeGetRssi)(JNIEnv *env, jclass clazz)
{
    return tuner_rssi();
}
