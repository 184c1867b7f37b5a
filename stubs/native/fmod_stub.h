/*
 * Stand-in for the FMOD audio engine (libfmod), which is not served here. It is not a rebuilt
 * engine: it reads and writes 16-bit PCM WAV files and plays to no device. fmod_wrapper (the
 * FMODService side) and fmod_realtime (the RealtimeActivity side) are built on it.
 */
#ifndef FMOD_STUB_H
#define FMOD_STUB_H

#include <stdio.h>

/* A loaded sound: interleaved 16-bit samples. */
typedef struct {
    short *samples;
    long frames;
    int channels;
    int rate;
} fmod_sound;

/* Reads a 16-bit PCM WAV file; returns 0 on success. */
int fmod_sound_load(const char *path, fmod_sound *sound);
void fmod_sound_free(fmod_sound *sound);

/* Opens a WAV file for writing with a header whose sizes fmod_wav_close fills in. */
FILE *fmod_wav_open(const char *path, int channels, int rate);
void fmod_wav_close(FILE *file, long data_bytes);

#endif
