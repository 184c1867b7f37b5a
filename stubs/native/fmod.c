/* Stand-in for libfmod: the WAV reading and writing that the engine stand-ins share (fmod_stub.h). */
#include "fmod_stub.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24; }
static uint16_t le16(const unsigned char *b) { return b[0] | b[1] << 8; }

int fmod_sound_load(const char *path, fmod_sound *sound) {
    unsigned char header[12], chunk[8], fmt[16];
    int have_fmt = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (fread(header, 1, 12, f) != 12 || memcmp(header, "RIFF", 4) || memcmp(header + 8, "WAVE", 4)) {
        fclose(f);
        return -1;
    }
    while (fread(chunk, 1, 8, f) == 8) {
        uint32_t size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16) break;
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
            /* Only PCM with 16 bits a sample */
            if (le16(fmt) != 1 || le16(fmt + 14) != 16 || le16(fmt + 2) == 0) break;
            sound->channels = le16(fmt + 2);
            sound->rate = (int) le32(fmt + 4);
            have_fmt = 1;
        } else if (!memcmp(chunk, "data", 4) && have_fmt) {
            long frames = size / (2 * sound->channels);
            sound->samples = malloc(frames * sound->channels * sizeof(short) + 1);
            frames = (long) fread(sound->samples, 2 * sound->channels, frames, f);
            sound->frames = frames;
            fclose(f);
            return 0;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    return -1;
}

void fmod_sound_free(fmod_sound *sound) {
    free(sound->samples);
    memset(sound, 0, sizeof(*sound));
}

static void put32(unsigned char *b, uint32_t v) { b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24; }
static void put16(unsigned char *b, uint16_t v) { b[0] = v; b[1] = v >> 8; }

static void wav_header(unsigned char *h, int channels, int rate, long data_bytes) {
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + data_bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);
    put16(h + 22, channels);
    put32(h + 24, rate);
    put32(h + 28, rate * channels * 2);
    put16(h + 32, channels * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, data_bytes);
}

FILE *fmod_wav_open(const char *path, int channels, int rate) {
    unsigned char h[44];
    FILE *f = fopen(path, "w+b");
    if (!f) return NULL;
    wav_header(h, channels, rate, 0);
    fwrite(h, 1, 44, f);
    return f;
}

void fmod_wav_close(FILE *f, long data_bytes) {
    unsigned char h[44];
    if (!f) return;
    fseek(f, 0, SEEK_SET);
    if (fread(h, 1, 44, f) == 44) {
        wav_header(h, le16(h + 22), (int) le32(h + 24), data_bytes);
        fseek(f, 0, SEEK_SET);
        fwrite(h, 1, 44, f);
    }
    fclose(f);
}
