/*
 * libfmjni: a stand-in for the MTK FM chip's JNI library, not the real thing. It binds the
 * natives of com.bravimex.fmradio.proxy.FmNative to the simulated tuner in tuner.c.
 * Frequencies cross JNI in MHz (float) or in 100 kHz units (short, e.g. 881 for 88.1 MHz).
 */
#include <string.h>

#include "tuner.h"

#define FN(name) Java_com_bravimex_fmradio_proxy_FmNative_##name

/* Chip id, ECO, patch and DSP version; chip id 0 marks the stand-in. */
static const jint hardware_version[] = { 0, 1, 0, 0 };

static int emsetth_type;
static int emsetth_value;

static int to_khz(jfloat mhz)
{
    return (int)(mhz * 1000.0f + 0.5f);
}

static jshort to_100khz(int khz)
{
    return (jshort)((khz + 50) / 100);
}

static jbyteArray to_bytes(JNIEnv *env, const char *text)
{
    jsize len = text != NULL ? (jsize)strlen(text) : 0;
    jbyteArray bytes = (*env)->NewByteArray(env, len);

    if (bytes != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)text);
    return bytes;
}

JNIEXPORT jboolean JNICALL FN(openDev)(JNIEnv *env, jclass clazz)
{
    tuner_open(env);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(closeDev)(JNIEnv *env, jclass clazz)
{
    tuner_close();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(powerUp)(JNIEnv *env, jclass clazz, jfloat mhz)
{
    return tuner_power_up(to_khz(mhz)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(powerDown)(JNIEnv *env, jclass clazz, jint type)
{
    tuner_power_down();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(setMute)(JNIEnv *env, jclass clazz, jboolean mute)
{
    return tuner_set_mute(mute) ? 0 : -1;
}

JNIEXPORT jboolean JNICALL FN(tune)(JNIEnv *env, jclass clazz, jfloat mhz)
{
    return tuner_tune(to_khz(mhz)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL FN(seek)(JNIEnv *env, jclass clazz, jfloat mhz, jboolean up)
{
    int khz = tuner_seek(to_khz(mhz), up);

    return khz < 0 ? -1.0f : khz / 1000.0f;
}

JNIEXPORT jshortArray JNICALL FN(autoScan)(JNIEnv *env, jclass clazz)
{
    int found[TUNER_MAX_STATIONS];
    jshort units[TUNER_MAX_STATIONS];
    jshortArray result;
    int i, count;

    tuner_clear_stop();
    count = tuner_scan(found, TUNER_MAX_STATIONS);
    for (i = 0; i < count; i++)
        units[i] = to_100khz(found[i]);
    result = (*env)->NewShortArray(env, count);
    if (result != NULL && count > 0)
        (*env)->SetShortArrayRegion(env, result, 0, count, units);
    return result;
}

JNIEXPORT jboolean JNICALL FN(stopScan)(JNIEnv *env, jclass clazz)
{
    tuner_stop();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(setRds)(JNIEnv *env, jclass clazz, jboolean on)
{
    tuner_set_rds(on);
    return 0;
}

JNIEXPORT jshort JNICALL FN(readRds)(JNIEnv *env, jclass clazz)
{
    return (jshort)tuner_take_rds_events();
}

JNIEXPORT jbyteArray JNICALL FN(getPs)(JNIEnv *env, jclass clazz)
{
    return to_bytes(env, tuner_ps());
}

JNIEXPORT jbyteArray JNICALL FN(getLrText)(JNIEnv *env, jclass clazz)
{
    return to_bytes(env, tuner_rt());
}

JNIEXPORT jshort JNICALL FN(activeAf)(JNIEnv *env, jclass clazz)
{
    return to_100khz(tuner_frequency());
}

JNIEXPORT jint JNICALL FN(isRdsSupport)(JNIEnv *env, jclass clazz)
{
    return 1;
}

JNIEXPORT jint JNICALL FN(switchAntenna)(JNIEnv *env, jclass clazz, jint antenna)
{
    tuner_set_antenna(antenna);
    return 0;
}

JNIEXPORT jint JNICALL FN(readRssi)(JNIEnv *env, jclass clazz)
{
    return tuner_rssi();
}

JNIEXPORT jboolean JNICALL FN(stereoMono)(JNIEnv *env, jclass clazz)
{
    return tuner_is_stereo() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(setStereoMono)(JNIEnv *env, jclass clazz, jboolean is_mono)
{
    tuner_set_mono(is_mono);
    return JNI_TRUE;
}

JNIEXPORT jshort JNICALL FN(readCapArray)(JNIEnv *env, jclass clazz)
{
    return 0;
}

JNIEXPORT jshort JNICALL FN(readRdsBler)(JNIEnv *env, jclass clazz)
{
    return (jshort)tuner_rds_bler();
}

JNIEXPORT jshortArray JNICALL FN(emcmd)(JNIEnv *env, jclass clazz, jshortArray cmd)
{
    jsize len;
    jshortArray copy;
    jshort *values;

    if (cmd == NULL)
        return NULL;
    len = (*env)->GetArrayLength(env, cmd);
    copy = (*env)->NewShortArray(env, len);
    if (copy == NULL || len == 0)
        return copy;
    values = (*env)->GetShortArrayElements(env, cmd, NULL);
    if (values == NULL)
        return NULL;
    (*env)->SetShortArrayRegion(env, copy, 0, len, values);
    (*env)->ReleaseShortArrayElements(env, cmd, values, JNI_ABORT);
    return copy;
}

JNIEXPORT jboolean JNICALL FN(emsetth)(JNIEnv *env, jclass clazz, jint type, jint value)
{
    emsetth_type = type;
    emsetth_value = value;
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL FN(getHardwareVersion)(JNIEnv *env, jclass clazz)
{
    jsize len = (jsize)(sizeof(hardware_version) / sizeof(hardware_version[0]));
    jintArray result = (*env)->NewIntArray(env, len);

    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, len, hardware_version);
    return result;
}
