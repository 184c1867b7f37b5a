/*
 * Probes the microphone for a usable 16-bit mono sample rate by opening and releasing a
 * short-lived AudioRecord at each candidate rate in turn.
 */
package com.tallevel.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Get recording capabilities
 */
public class RecordingCapabilities {

    /**
     * Order sets preference: the first rate that opens is returned, so 16000 wins over 44100 when
     * both work.
     */
    private static final int[] sampleRates = { 16000, 22050, 44100, 48000, 11025, 8000};

    /**
     * Find supported sample rate, 44100 if none works
     */
    public static int findSupportedSampleRate() {
        for (int i = 0; i < sampleRates.length; i++) {
            try {
                // getMinBufferSize returns a negative error code for unsupported settings, which
                // makes the constructor throw; that and a state other than initialized both land
                // in the catch and move on to the next rate.
                int bufferSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // The probe recorder is released at once, so the microphone is free to record.
                int state = audioRecord.getState();
                audioRecord.release();
                if (state != AudioRecord.STATE_INITIALIZED) {
                    throw new Exception("AudioRecord initialization failed");
                }

                if (AppConfig.debugLogging) Log.d("RecordingCapabilities", "Supported recording frequency: " + sampleRates[i]);
                return sampleRates[i];
            }
            catch (Exception e) {
                if (AppConfig.debugLogging) Log.d("RecordingCapabilities", "Unsupported recording frequency: " + sampleRates[i]);
            }
        }

        return 44100;
    }


}
