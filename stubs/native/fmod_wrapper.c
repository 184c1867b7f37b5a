/*
 * Stand-in for fmod_wrapper, the native side of FMODService, on the libfmod stand-in
 * (fmod_stub.h). It loads 16-bit PCM WAV files and "plays" them to no device: the position
 * advances in real time at the current frequency and playing stops at the end of the sound. In
 * file-output mode each cUpdate renders one mix block of the sound, at the current frequency and
 * volume, into a WAV that cSetSpeakerOutput completes. Effects, pitch and echo are accepted and not
 * rendered.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "fmod_stub.h"

#define DSP_BUFFER_SIZE 1024
#define DSP_NUM_BUFFERS 4
#define DEFAULT_RATE 48000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started, output_rate;
static fmod_sound sound;
static int has_channel, paused;
static double position;           /* in frames of the sound */
static float frequency, volume = 1.0f;
static double last_time;
static FILE *out_file;
static long out_bytes;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int is_playing(void) {
    return has_channel && position < sound.frames;
}

/* Speaker mode: the position follows the clock while the channel plays. */
static void advance_clock(void) {
    double t = now_seconds();
    if (!out_file && is_playing() && !paused) {
        position += (t - last_time) * frequency;
    }
    last_time = t;
}

/* File mode: one mix block at the output rate, read from the sound at the current frequency. */
static void render_block(void) {
    short block[DSP_BUFFER_SIZE * 8];
    int channels = sound.channels, n = 0;
    double step = (double) frequency / output_rate;
    for (; n < DSP_BUFFER_SIZE && position < sound.frames; n++, position += step) {
        long frame = (long) position;
        for (int c = 0; c < channels && c < 8; c++) {
            float v = sound.samples[frame * channels + c] * volume;
            block[n * channels + c] = v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
        }
    }
    out_bytes += (long) fwrite(block, 2 * channels, n, out_file) * 2 * channels;
}

static void close_output(void) {
    if (out_file) {
        fmod_wav_close(out_file, out_bytes);
        out_file = NULL;
    }
}

static jboolean load(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    fmod_sound loaded = {0};
    int ok = fmod_sound_load(p, &loaded) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&lock);
    if (ok) {
        fmod_sound_free(&sound);
        sound = loaded;
        frequency = (float) sound.rate;
        has_channel = 0;
        position = 0;
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_tallevel_voicechanger_services_FMODService_##name

FN(void, cBegin)(JNIEnv *env, jobject self, jint freq, jint device_type) {
    pthread_mutex_lock(&lock);
    started = 1;
    output_rate = freq > 0 ? freq : DEFAULT_RATE;
    last_time = now_seconds();
    pthread_mutex_unlock(&lock);
}

FN(void, cEnd)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    close_output();
    fmod_sound_free(&sound);
    started = has_channel = paused = 0;
    position = 0;
    volume = 1.0f;
    pthread_mutex_unlock(&lock);
}

FN(jint, cGetDSPBufferSize)(JNIEnv *env, jobject self) { return DSP_BUFFER_SIZE; }

FN(jint, cGetDSPNumBuffers)(JNIEnv *env, jobject self) { return DSP_NUM_BUFFERS; }

FN(jboolean, cCreateSound)(JNIEnv *env, jobject self, jstring path) { return load(env, path); }

/* Streams are read whole too; a file that is not a 16-bit PCM WAV fails to load. */
FN(jboolean, cCreateStream)(JNIEnv *env, jobject self, jstring path) { return load(env, path); }

FN(jfloat, cGetSoundFrequency)(JNIEnv *env, jobject self) { return (jfloat) sound.rate; }

FN(jint, cGetSoundLength)(JNIEnv *env, jobject self) {
    return sound.rate > 0 ? (jint) (sound.frames * 1000 / sound.rate) : 0;
}

FN(void, cPrepareForPlay)(JNIEnv *env, jobject self, jint group, jint flags) {
    pthread_mutex_lock(&lock);
    has_channel = sound.frames > 0;
    paused = 1;
    position = 0;
    volume = 1.0f;
    frequency = (float) sound.rate;
    pthread_mutex_unlock(&lock);
}

FN(void, cPlayPrepared)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    last_time = now_seconds();
    paused = 0;
    pthread_mutex_unlock(&lock);
}

FN(void, cPause)(JNIEnv *env, jobject self, jboolean p) {
    pthread_mutex_lock(&lock);
    advance_clock();
    paused = p;
    pthread_mutex_unlock(&lock);
}

/* The time played so far counts at the old frequency */
static void set_frequency(float f) {
    pthread_mutex_lock(&lock);
    advance_clock();
    frequency = f;
    pthread_mutex_unlock(&lock);
}

FN(void, cRemoveEffects)(JNIEnv *env, jobject self, jint freq) { set_frequency((float) freq); }

FN(void, cAddEffect)(JNIEnv *env, jobject self, jint effect, jint freq) { set_frequency((float) freq); }

FN(jboolean, cIsPlaying)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    advance_clock();
    int playing = is_playing();
    pthread_mutex_unlock(&lock);
    return playing ? JNI_TRUE : JNI_FALSE;
}

FN(void, cUpdate)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (out_file) {
        if (is_playing() && !paused) render_block();
        pthread_mutex_unlock(&lock);
        return;
    }
    advance_clock();
    int playing = is_playing() && !paused;
    pthread_mutex_unlock(&lock);
    /* No device takes the mix: wait about a mix block instead of spinning */
    if (playing) usleep(5000);
}

FN(jint, cGetPosition)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    advance_clock();
    jint ms = sound.rate > 0 ? (jint) (position * 1000 / sound.rate) : 0;
    pthread_mutex_unlock(&lock);
    return ms;
}

FN(void, cSetPosition)(JNIEnv *env, jobject self, jint ms) {
    pthread_mutex_lock(&lock);
    advance_clock();
    position = (double) ms * sound.rate / 1000;
    pthread_mutex_unlock(&lock);
}

FN(void, cSetFrequency)(JNIEnv *env, jobject self, jfloat f) { set_frequency(f); }

FN(void, cSetVolume)(JNIEnv *env, jobject self, jfloat v) {
    pthread_mutex_lock(&lock);
    volume = v;
    pthread_mutex_unlock(&lock);
}

FN(void, cSetPitchShift)(JNIEnv *env, jobject self, jfloat pitch) {}

FN(void, cSetEchoDelay)(JNIEnv *env, jobject self, jint delay, jfloat v) {}

FN(void, cSetFileOutput)(JNIEnv *env, jobject self, jstring path, jint freq) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    close_output();
    output_rate = freq > 0 ? freq : DEFAULT_RATE;
    out_bytes = 0;
    out_file = fmod_wav_open(p, sound.channels > 0 ? sound.channels : 1, output_rate);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(void, cSetSpeakerOutput)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    close_output();
    output_rate = DEFAULT_RATE;
    last_time = now_seconds();
    pthread_mutex_unlock(&lock);
}
