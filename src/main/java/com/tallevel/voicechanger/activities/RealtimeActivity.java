/*
 * Runs a live voice effect. onResume creates a mono 16-bit AudioRecord at sampleRate, starts the
 * app's FMOD instance and begins the native effect with mode 5. If cBegin returns true,
 * updateRunnable calls the native update about every 5 ms on the main thread without a buffer.
 * Otherwise a worker thread records from the microphone and passes each read to native code.
 * onPause stops whichever loop is running, releases the recorder under bufferLock and ends the
 * native session.
 */
package com.tallevel.voicechanger.activities;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.WindowManager;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.kids.R;

public class RealtimeActivity extends BaseActivity {

    private native void cSetDebug(boolean debug);

    private native boolean cBegin(int mode, int samplerate, int numchannels, int echocancel);

    private native void cUpdate(short[] buffer, int recordPosition);

    private native void cEnd();

    /**
     * Does nothing once stopNative has cleared recording, so a posted runnable or a reader step
     * after onPause never reaches cUpdate.
     */
    private void pushAudio(short[] buffer, int recordPosition) {
        if(recording) {
            cUpdate(buffer, recordPosition);
        }
    }

    /**
     * Calls cBegin only once per session, and later calls return true without starting again.
     * recording is set before cBegin, so it stays true even when cBegin returns false, and
     * stopNative still calls cEnd.
     */
    private boolean startNative(int samplerate, int numchannels, boolean echocancel) {
        if (!recording) {
            recording = true;
            return cBegin(5, samplerate, numchannels, echocancel ? 1 : 0);
        }

        return true;
    }

    private void stopNative() {
        if (recording) {
            recording = false;
            cEnd();
        }
    }

    static {
        // Runs when the class loads, so the native methods are bound before onCreate calls
        // cSetDebug.
        System.loadLibrary("fmod");
        System.loadLibrary("fmod_realtime");
    }

    protected boolean recording = false;
    /**
     * Used both for the recorder and for cBegin, so the two always agree on the rate.
     */
    protected int sampleRate = 48000;

    protected AudioRecord audioRecord;
    protected Toolbar toolbar;
    protected AudioManager audioManager;

    protected short[] audioBuffer;
    protected Handler handler;
    /**
     * The reader thread holds this lock around each read and onPause holds it around release and
     * stopNative, so the recorder is never released in the middle of a read, and no buffer reaches
     * cUpdate during or after cEnd.
     */
    protected final Object bufferLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_realtime);

        cSetDebug(AppConfig.debugLogging);

        // Set actionbar toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        // On the native path startRecording is never called, so the state is STOPPED and only the
        // runnable needs removing. On the recording path, stopping the recorder ends the reader
        // loop.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            handler.removeCallbacks(updateRunnable);
        }else{
            audioRecord.stop();
        }

        synchronized (bufferLock) {
            audioRecord.release();
            stopNative();
        }

        ((VoiceChangerApplication) getApplication()).closeFmod();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause released the previous recorder, so a new one is built on every resume. The
        // buffer length comes from getMinBufferSize for this format; where the device refuses
        // this rate, the one that the app records at is used.
        if (AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) <= 0) {
            sampleRate = VoiceChangerApplication.getRecordingFrequency(this);
        }
        audioBuffer = new short[AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)];

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBuffer.length);

        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "AudioRecord created. Buffer = " + audioBuffer.length);
        }

        ((VoiceChangerApplication) getApplication()).initFmod();

        if (startNative(sampleRate, 1, false)) {
            // Starts the polling loop at once on the main thread.
            updateRunnable.run();
        }else{
            audioRecord.startRecording();

            new Thread(new Runnable(){
                @Override
                public void run() {
                    while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        synchronized (bufferLock) {
                            // readSize is the number of samples read, or a negative error code,
                            // and it is passed on unchanged as recordPosition.
                            int readSize = audioRecord.read(audioBuffer, 0, audioBuffer.length);

                            pushAudio(audioBuffer, readSize);
                        }
                    }
                }
            }).start();
        }
    }

    protected Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            pushAudio(null, 0);

            if (recording) {
                // Aims for a 5 ms period, so an update that took 2 ms posts the next one after 3
                // ms. An update that took 5 ms or more reposts at once with a delay of 0. Posting
                // stops once recording is false.
                final int delayMillis = Math.max(0, 5 - (int) (System.currentTimeMillis() - startTime));

                handler.postDelayed(this, delayMillis);
            }
        }
    };
}
