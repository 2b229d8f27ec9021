/*
 * A simulated FM tuner: a stand-in for the FM chip, not the real thing. No radio hardware is
 * touched. It is shared by the two stand-in JNI libraries, libfmjni (MTK) and
 * libqcomfm_jni_1_0 (Qualcomm's FM library).
 *
 * The stations on air come from one setting, the Java system property "fm.stations", read when
 * the device is opened: entries separated by ';', each "MHz[|PS[|RT]]", for example
 * "88.1|ROCK FM|Hits all day;95.0;103.5|NEWS|Headlines". Without it nothing is on air.
 * PS is kept to 8 bytes and RT to 64, as RDS carries them. Frequencies are in kHz.
 *
 * Calls come from one thread at a time, except tuner_stop(), which may come from any thread
 * while a scan runs.
 */
#ifndef TUNER_H
#define TUNER_H

#include <jni.h>

#define TUNER_RDS_PS 0x0008 /* pending RDS event: programme service ready */
#define TUNER_RDS_RT 0x0040 /* pending RDS event: radio text ready */

#define TUNER_MAX_STATIONS 128
/* RDS needs a few groups to decode: a station's PS and RT are ready this long after the tune. */
#define TUNER_RDS_DELAY_MS 400

/* Loads "fm.stations" through env and marks the device open. */
void tuner_open(JNIEnv *env);
/* Powers down and marks the device closed. */
void tuner_close(void);

/* Powers up tuned to khz; 0 when not open or khz is outside the band. */
int tuner_power_up(int khz);
void tuner_power_down(void);
int tuner_is_powered(void);

/* Band limits and step in kHz; 0 (nothing changed) when they make no band. */
int tuner_set_band(int lower_khz, int upper_khz, int step_khz);

/* 0 when not powered. */
int tuner_set_mute(int mute);
/* 0 when not powered or khz is outside the band. */
int tuner_tune(int khz);
int tuner_frequency(void);

/* Tunes to the next station on air above (up) or below from_khz, wrapping around the band once;
 * returns its kHz, or -1 when nothing is on air or not powered. */
int tuner_seek(int from_khz, int up);

/* The stop flag: tuner_scan checks it every step; tuner_clear_stop runs before a scan starts. */
void tuner_stop(void);
void tuner_clear_stop(void);
int tuner_stopped(void);

/* Steps through the band (~2 ms a step) and writes the stations on air, ascending, into out;
 * ends at the top of the band, when max are found or on tuner_stop(). Returns how many were
 * found. The tuner stays on its frequency. */
int tuner_scan(int *out, int max);

/* PS / RT of the station tuned to, or NULL when there is none. */
const char *tuner_ps(void);
const char *tuner_rt(void);

void tuner_set_rds(int on);
/* Returns the pending TUNER_RDS_* bits and clears them; 0 when RDS is off, not powered or not
 * decoded yet (TUNER_RDS_DELAY_MS). */
int tuner_take_rds_events(void);

int tuner_rssi(void);
int tuner_is_stereo(void);
void tuner_set_mono(int mono);
int tuner_rds_bler(void);
void tuner_set_antenna(int antenna);

#endif
