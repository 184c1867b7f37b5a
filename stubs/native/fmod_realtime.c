/*
 * Stand-in for fmod_realtime, the native side of RealtimeActivity, loaded after libfmod. It
 * does not read the microphone itself, so cBegin answers false and the activity hands it each
 * buffer it records; the stand-in plays them to no device and counts the samples it was given.
 */
#include <jni.h>
#include <stdio.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_tallevel_voicechanger_activities_RealtimeActivity_##name

static int debug, running;
static long samples_in;

FN(void, cSetDebug)(JNIEnv *env, jobject self, jboolean on) { debug = on; }

FN(jboolean, cBegin)(JNIEnv *env, jobject self, jint mode, jint rate, jint channels, jint echo_cancel) {
    running = 1;
    samples_in = 0;
    if (debug) fprintf(stderr, "fmod_realtime: begin mode %d, %d Hz, %d channels\n", mode, rate, channels);
    return JNI_FALSE;
}

FN(void, cUpdate)(JNIEnv *env, jobject self, jshortArray buffer, jint count) {
    if (running && buffer != NULL && count > 0) samples_in += count;
}

FN(void, cEnd)(JNIEnv *env, jobject self) {
    if (debug) fprintf(stderr, "fmod_realtime: end after %ld samples\n", samples_in);
    running = 0;
}
