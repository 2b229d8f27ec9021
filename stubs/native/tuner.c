/*
 * A simulated FM tuner: a stand-in for the FM chip, not the real thing. See tuner.h for the
 * "fm.stations" setting and the calls.
 */
#define _POSIX_C_SOURCE 200809L

#include <string.h>
#include <time.h>

#include "tuner.h"

#define PS_MAX 8
#define RT_MAX 64
#define RSSI_ON_AIR (-45)
#define RSSI_NOISE (-105)
#define SCAN_STEP_NS 2000000L

struct station {
    int khz;
    char ps[PS_MAX + 1];
    char rt[RT_MAX + 1];
};

/* Sorted by frequency, one entry a frequency. */
static struct station stations[TUNER_MAX_STATIONS];
static int station_count;

static int opened;
static int powered;
static int muted;
static int frequency = 87500;
static int lower = 87500;
static int upper = 108000;
static int step = 100;
static int rds_on = 1;
static int rds_events;
static long long tuned_at_ms;
static int mono;
static int antenna;
static volatile int stop_requested;

/* Parses "MHz" (digits, an optional '.' and fraction, spaces around) into kHz; -1 if malformed. */
static int parse_khz(const char *p, const char *end)
{
    int mhz = 0, khz = 0, scale = 1000, digits = 0, dot = 0;

    while (p < end && *p == ' ')
        p++;
    while (end > p && end[-1] == ' ')
        end--;
    for (; p < end; p++) {
        if (*p == '.' && !dot) {
            dot = 1;
        } else if (*p < '0' || *p > '9' || mhz > 10000) {
            return -1;
        } else if (!dot) {
            mhz = mhz * 10 + (*p - '0');
            digits++;
        } else if (scale > 1) {
            scale /= 10;
            khz += (*p - '0') * scale;
            digits++;
        }
    }
    return digits > 0 ? mhz * 1000 + khz : -1;
}

/* Copies at most max bytes of [from, to) into dst without cutting a UTF-8 sequence. */
static void copy_text(char *dst, const char *from, const char *to, int max)
{
    int len = (int)(to - from);

    if (len > max) {
        len = max;
        while (len > 0 && ((unsigned char)from[len] & 0xC0) == 0x80)
            len--;
    }
    memcpy(dst, from, len);
    dst[len] = '\0';
}

/* Adds the entry [p, end), "MHz[|PS[|RT]]". Malformed entries are skipped; for a frequency
 * given twice the first entry wins. */
static void add_station(const char *p, const char *end)
{
    const char *ps = memchr(p, '|', end - p);
    const char *rt = ps ? memchr(ps + 1, '|', end - ps - 1) : NULL;
    struct station s;
    int i;

    s.khz = parse_khz(p, ps ? ps : end);
    if (s.khz <= 0 || station_count == TUNER_MAX_STATIONS)
        return;
    s.ps[0] = s.rt[0] = '\0';
    if (ps)
        copy_text(s.ps, ps + 1, rt ? rt : end, PS_MAX);
    if (rt)
        copy_text(s.rt, rt + 1, end, RT_MAX);

    for (i = station_count; i > 0 && stations[i - 1].khz > s.khz; i--)
        ;
    if (i > 0 && stations[i - 1].khz == s.khz)
        return;
    memmove(&stations[i + 1], &stations[i], (station_count - i) * sizeof(s));
    stations[i] = s;
    station_count++;
}

static void load_stations(const char *spec)
{
    while (*spec != '\0') {
        const char *end = strchr(spec, ';');

        if (end == NULL)
            end = spec + strlen(spec);
        add_station(spec, end);
        spec = *end ? end + 1 : end;
    }
}

void tuner_open(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "fm.stations");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, key);

    station_count = 0;
    if ((*env)->ExceptionCheck(env)) {
        /* a refused read leaves nothing on air */
        (*env)->ExceptionClear(env);
    } else if (value != NULL) {
        const char *spec = (*env)->GetStringUTFChars(env, value, NULL);

        if (spec != NULL) {
            load_stations(spec);
            (*env)->ReleaseStringUTFChars(env, value, spec);
        }
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    opened = 1;
}

void tuner_close(void)
{
    tuner_power_down();
    opened = 0;
}

static long long now_ms(void)
{
    struct timespec now;

    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static int in_band(int khz)
{
    return khz >= lower && khz <= upper;
}

static const struct station *station_at(int khz)
{
    int i;

    for (i = 0; i < station_count; i++) {
        if (stations[i].khz == khz)
            return &stations[i];
    }
    return NULL;
}

/* The station tuned to, or NULL. */
static const struct station *current(void)
{
    return powered ? station_at(frequency) : NULL;
}

int tuner_power_up(int khz)
{
    if (!opened || !in_band(khz))
        return 0;
    powered = 1;
    return tuner_tune(khz);
}

void tuner_power_down(void)
{
    powered = 0;
    rds_events = 0;
}

int tuner_is_powered(void)
{
    return powered;
}

int tuner_set_band(int lower_khz, int upper_khz, int step_khz)
{
    if (lower_khz <= 0 || upper_khz <= lower_khz || step_khz <= 0)
        return 0;
    lower = lower_khz;
    upper = upper_khz;
    step = step_khz;
    return 1;
}

int tuner_set_mute(int mute)
{
    if (!powered)
        return 0;
    muted = mute;
    return 1;
}

int tuner_tune(int khz)
{
    const struct station *s;

    if (!powered || !in_band(khz))
        return 0;
    frequency = khz;
    tuned_at_ms = now_ms();
    s = station_at(khz);
    rds_events = 0;
    if (s != NULL && s->ps[0] != '\0')
        rds_events |= TUNER_RDS_PS;
    if (s != NULL && s->rt[0] != '\0')
        rds_events |= TUNER_RDS_RT;
    return 1;
}

int tuner_frequency(void)
{
    return frequency;
}

int tuner_seek(int from_khz, int up)
{
    int i, wrap = -1;

    if (!powered)
        return -1;
    for (i = 0; i < station_count; i++) {
        int khz = stations[up ? i : station_count - 1 - i].khz;

        if (!in_band(khz))
            continue;
        if (wrap < 0)
            wrap = khz; /* lowest (up) or highest (down) station in the band */
        if (up ? khz > from_khz : khz < from_khz) {
            tuner_tune(khz);
            return khz;
        }
    }
    if (wrap >= 0)
        tuner_tune(wrap);
    return wrap;
}

void tuner_stop(void)
{
    stop_requested = 1;
}

void tuner_clear_stop(void)
{
    stop_requested = 0;
}

int tuner_stopped(void)
{
    return stop_requested;
}

int tuner_scan(int *out, int max)
{
    struct timespec pause = { 0, SCAN_STEP_NS };
    int count = 0, next = 0, khz;

    if (!powered)
        return 0;
    for (khz = lower; khz <= upper && count < max && !stop_requested; khz += step) {
        nanosleep(&pause, NULL);
        /* the stations from this step up to the next one */
        for (; next < station_count && stations[next].khz < khz + step && count < max; next++) {
            if (stations[next].khz >= khz && stations[next].khz <= upper)
                out[count++] = stations[next].khz;
        }
    }
    return count;
}

const char *tuner_ps(void)
{
    const struct station *s = current();

    return s != NULL && s->ps[0] != '\0' ? s->ps : NULL;
}

const char *tuner_rt(void)
{
    const struct station *s = current();

    return s != NULL && s->rt[0] != '\0' ? s->rt : NULL;
}

void tuner_set_rds(int on)
{
    rds_on = on;
}

int tuner_take_rds_events(void)
{
    int events = rds_events;

    if (!rds_on || !powered || now_ms() - tuned_at_ms < TUNER_RDS_DELAY_MS)
        return 0;
    rds_events = 0;
    return events;
}

int tuner_rssi(void)
{
    return current() != NULL ? RSSI_ON_AIR : RSSI_NOISE;
}

int tuner_is_stereo(void)
{
    return current() != NULL && !mono;
}

void tuner_set_mono(int forced_mono)
{
    mono = forced_mono;
}

int tuner_rds_bler(void)
{
    return tuner_ps() != NULL || tuner_rt() != NULL ? 0 : 100;
}

void tuner_set_antenna(int which)
{
    antenna = which;
}
