/*
 * Runs recorded audio through a native engine with a chosen voice effect, either playing it on the
 * device or saving it as a tagged MP3. onStartCommand starts the engine lazily, loads the recorded
 * WAV and dispatches on the intent action. processEffect then runs an AsyncTask that prepares the
 * effect, starts playback and loops, pumping the engine and applying time-varying modulation until
 * the sound ends or the task is cancelled. In save mode the output goes to a WAV file, which is
 * then encoded to MP3 and tagged. Status, sound length and play position go out as local
 * broadcasts. The field lock serializes the worker's use of the engine with engine restart and
 * shutdown on the main thread.
 */
package com.tallevel.voicechanger.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.LameMp3Encoder;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.MathUtils;
import com.tallevel.voicechanger.util.PreferenceHelper;
import com.tallevel.voicechanger.util.WavWriter;

import java.io.File;
import java.util.Locale;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class FMODService extends Service {

    static {
        // Both libraries must be loaded before any native method below is called; loading them in
        // the static initializer does this once per process, before the service is created.
        System.loadLibrary("fmod");
        System.loadLibrary("fmod_wrapper");
    }

    protected AudioManager audioManager;
    protected boolean engineStarted = false;
    /**
     * 0 for the built-in output and 1 for Bluetooth, as returned by getOutputRoute; it is compared
     * on each play to detect a route change.
     */
    protected int lastOutputRoute;
    /**
     * Set by loadSound from the loaded sound; zero until a sound loads and after a failed load.
     */
    protected int sampleRate = 0;
    /**
     * The engine frequency last set, stored truncated to int; the save loop multiplies it to
     * advance its simulated position.
     */
    protected int currentFrequency = 0;
    /**
     * Sound length in milliseconds, as reported by the engine; position requests are clamped to
     * it.
     */
    protected int soundLength = 0;
    protected int dspBufferLength = 0;
    /**
     * 1 while an effect task has been started, 0 after it finishes uncancelled or after onDestroy.
     */
    protected int playStatus = 0;
    protected final Object lock = new Object();
    /**
     * Set in onDestroy and cleared in onStartCommand; a finishing save task checks it to skip
     * switching the engine back to speaker output and reloading the recording.
     */
    protected boolean stopped = false;
    /**
     * Created during field initialization, so it posts to the main looper, on which Android
     * instantiates services.
     */
    protected Handler handler = new Handler();
    protected AsyncTask<Integer, Void, Bundle> workTask;
    /**
     * Re-posts itself every 200 ms and stops once the engine is no longer playing or the task is
     * missing or cancelled; processEffect restarts it for playback mode.
     */
    protected Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (workTask != null && !workTask.isCancelled()) {
                    broadcastPlayPosition();
                    handler.postDelayed(this, 200);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    protected void setFrequency(float freq) {
        if (engineStarted) {
            currentFrequency = (int)freq;
            cSetFrequency(freq);
        }
    }

    // Time-varying modulation for effects that change while playing
    private void applyEffect(int effect, long position) {
        if (!engineStarted) return;
        switch(effect) {
            case 1600: case 2100: {
                // The sine of 0.1 × position switches sign every π/0.1 ≈ 31.4 position units, so
                // pitch toggles between 0.85 and 0.95 at that rate.
                cSetPitchShift(Math.sin(0.1f * position) < 0.0 ? 0.85f : 0.95f);
                break;
            }

            case 1800: {
                float freqPeriod = 0.025f;
                float t = position * freqPeriod;
                // The cast binds to t alone and the division is integer division, so this is t
                // modulo 3: position 160 gives t = 4.0, 4 / 3 * 3 = 3, and cyclePos = 1.0.
                float cyclePos = t - (int) t / 3 * 3;
                // Equal to (cyclePos − 1)², so over cyclePos in [0, 3) vol falls from 1 to 0 at
                // cyclePos 1 and rises towards 4.
                float vol = (cyclePos - 2) * cyclePos + 1;
                float freq = MathUtils.interpolate(vol, 0, 1, 0.8f, 0.85f);
                setFrequency(sampleRate * freq);
                float maxVol = 1.3f;
                // Volume is capped at 1 and scaled down only when vol exceeds 1.3: at cyclePos
                // 2.5, vol = 2.25 gives 1.3 / 2.25 ≈ 0.58. The zero test avoids dividing by zero
                // at cyclePos 1.
                cSetVolume(vol != 0 ? Math.min(1, maxVol / vol) : 1);
                break;
            }

            case 1900: {
                cSetPitchShift(Math.sin(0.1f * position) > 0.0 ? 1.15f : 1.45f);
                break;
            }

            case 2000: {
                cSetPitchShift(Math.sin(0.1f * position) > 0.0 ? 1.7f : 2);
                break;
            }

            case 2400: {
                // With factor 0.01 the sine period is about 628 position units, a slower sweep
                // than the 0.1-based effects.
                float sin = (float) Math.sin( 0.01f * position);
                setFrequency(sampleRate * MathUtils.interpolate(sin, -1.0f, 1.0f, 0.85f, 1.5f));
                break;
            }

            case 2800: {
                float sin = (float) Math.sin(0.1f * position);
                // This is a square wave: the frequency switches between 0.6 and 1.4 times the
                // sample rate every ≈ 31.4 position units.
                float freq = sin > 0.0f ? 0.6f : 1.4f;
                setFrequency(sampleRate * freq);
                break;
            }

            case 3200: {
                float t = (float)position;
                float freq = 0;
                // Sounds up to 1500 ms get one falling curve. Longer ones get a main curve plus a
                // separate curve over their last 1500 ms. Each scale is square-rooted so that, at
                // the upper bound x, the squared term equals the scale itself: the main curve then
                // reaches 1 − 0.5 = 0.5, where the tail curve starts from its 0.5 offset.
                if (this.soundLength <= 1500.0f) {
                    float debScale = 0.9f;
                    float x = (float)Math.sqrt(debScale);
                    freq = (float)-Math.pow(MathUtils.interpolate(t, 0, this.soundLength, 0, x), 2) + 1;
                } else {
                    if (t < this.soundLength - 1500.0f) {
                        float mainScale = 0.5f;
                        float x = (float)Math.sqrt(mainScale);
                        freq = (float)-Math.pow(MathUtils.interpolate(t, 0, this.soundLength - 1500.0f, 0, x), 2) + 1;
                    } else {
                        float endScale = 0.4f;
                        float x = (float)Math.sqrt(endScale);
                        freq = (float)-Math.pow(MathUtils.interpolate(t, this.soundLength - 1500.0f, this.soundLength, 0, x), 2) + 0.5f;
                    }
                }
                setFrequency(sampleRate * freq);
                break;
            }

            case 3300: {
                // Cubic rise over the sound: halfway through, (0.5 × 1.5)³ ≈ 0.42 gives 1.42 × the
                // sample rate; at the end, 1.5³ = 3.375 gives 4.375 ×.
                float freq = (float)Math.pow((float)position / this.soundLength * 1.5f, 3) + 1;
                setFrequency(sampleRate * freq);
                break;
            }
        }
    }

    /**
     * Implemented in the native libraries loaded by the static initializer; most are reached
     * through the wrappers below, which test engineStarted first.
     */
    private native void cSetFrequency(float freq);
    private native void cSetVolume(float v);
    private native void cPause(boolean paused);
    private native void cBegin(int freq, int deviceType);
    private native void cEnd();
    private native void cAddEffect(int effect, int freq);
    private native void cSetFileOutput(String filename, int freq);
    private native void cPrepareForPlay(int type, int flags);
    private native boolean cIsPlaying();
    private native void cUpdate();
    private native void cSetSpeakerOutput();
    private native void cRemoveEffects(int freq);
    private native boolean cCreateSound(String filename);
    private native void cPlayPrepared();
    private native int cGetSoundLength();
    private native boolean cCreateStream(String filename);
    private native int cGetPosition();
    private native void cSetPosition(int t);
    private native int cGetDSPBufferSize();
    private native int cGetDSPNumBuffers();
    private native void cSetEchoDelay(int t, float vol);
    private native void cSetPitchShift(float pitch);
    private native float cGetSoundFrequency();

    /**
     * Returns 1 when Bluetooth A2DP or SCO audio is on and 0 otherwise, including when the
     * AudioManager is missing.
     */
    protected int getOutputRoute() {
        if (audioManager == null) {
            if (AppConfig.debugLogging) {
                Log.e("VOICE_CHANGER", "mAudioManager is NULL");
            }
            return 0;
        } else if (!audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on every command because the same instance can receive commands again after a save
        // task has read the flag.
        stopped = false;

        if (intent != null) {
            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "FMODService -> onStartCommand: " + intent.getAction());
            }

            // A stop request while the engine is off just ends the service, without starting the
            // engine.
            if ("action.FMODService.stop".equals(intent.getAction()) && !engineStarted) {
                stopSelf();
                return START_NOT_STICKY;
            }

            // When the Bluetooth or built-in route differs from the one the engine started with,
            // the engine is torn down here and rebuilt by the lazy-start block below.
            if (engineStarted && "action.FMODService.play".equals(intent.getAction()) && lastOutputRoute != getOutputRoute()) {
                //The output was changed
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "FMODService -> Restarting FMOD due to system output change");
                }
                // As in onDestroy, the running task is cancelled and then the lock taken, so the
                // engine is not ended under it.
                cancelPlayback();
                synchronized (lock) {
                    engineStarted = false;
                    cEnd();
                    ((VoiceChangerApplication)getApplication()).closeFmod();
                }
            }

            if (!engineStarted) {
                // Taken so the engine start cannot overlap a worker that still holds the lock.
                synchronized (lock) {
                    lastOutputRoute = getOutputRoute();
                    ((VoiceChangerApplication)getApplication()).initFmod();
                    boolean isLTMEnabled = PreferenceHelper.getBooleanPref(this, "ltm", false);
                    // The first argument is the recording frequency when the "ltm" preference is
                    // on and 0 otherwise; the device type is 1 when that preference is on or
                    // output goes to Bluetooth.
                    cBegin(isLTMEnabled ? VoiceChangerApplication.getRecordingFrequency(this) : 0, (isLTMEnabled || lastOutputRoute == 1) ? 1 : 0);
                    dspBufferLength = cGetDSPBufferSize();
                    int dspNumBuffers = cGetDSPNumBuffers();
                    engineStarted = true;
                    if (AppConfig.debugLogging) {
                        Log.v("VOICE_CHANGER", "FMODService -> cBegin(). DSPBufferLength = " + dspBufferLength + ", DSPNumBuffers = " + dspNumBuffers);
                    }
                    // Loading the recording here sets sampleRate and soundLength before the first
                    // play or seek; without the file they stay at their old values.
                    File f = new File(StoragePaths.recordWavPath);
                    if (f.exists()) {
                        loadSound(StoragePaths.recordWavPath);
                    }
                }
            }

            if ("action.FMODService.play".equals(intent.getAction())) {
                playEffect(intent.getIntExtra("extra.FMODService.effect", 0), 0);
            }

            // Stop only pauses playback while a sound plays; the service itself keeps running.
            if ("action.FMODService.stop".equals(intent.getAction()) && isPlaying()) {
                pausePlayback();
            }

            if ("action.FMODService.saveAsAudio".equals(intent.getAction())) {
                processEffect(intent.getIntExtra("extra.FMODService.effect", 0), 1, intent.getStringExtra("extra.FMODService.mp3Title"));
            }

            if ("action.FMODService.broadcastStatus".equals(intent.getAction())) {
                broadcastStatus();
            }

            if ("action.FMODService.setPlayPosition".equals(intent.getAction())) {
                // Seeking needs a loaded sound; the position is clamped to soundLength − 1, so a
                // request for 7000 ms on a 5000 ms sound seeks to 4999.
                if (soundLength > 0) {
                    setPlayPosition(Math.min(intent.getIntExtra("extra.FMODService.position", 0), soundLength - 1));
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, since every
        // command arrives with its own intent.
        return Service.START_NOT_STICKY;
    }

    public void playEffect(final int effect, final int soundMode) {
        processEffect(effect, soundMode, null);
    }

    /**
     * Levels 1 to 3 are passed to WavWriter.copyWithPadding before saving; 0 means the recording
     * is saved without padding.
     */
    private int getSilenceLevel(int effect) {
        switch(effect) {
            case 200: case 300:
            case 600:
            case 2800: case 3100:
            case 3900: case 4000: case 4500:
            {
                return 1;
            }
            case 1200: case 2300:
            case 4100: case 4600:
                return 2;
            case 1400: case 1300:
            case 2100:
                return 3;
        }
        return 0;
    }

    /**
     * The group goes to the engine's play preparation; codes not listed fall into group 1.
     */
    private int getEffectGroup(int effect) {
        switch(effect) {
            case 4000: case 4100: case 4200: case 4400:
                return 2;
            case 4300: case 4500: case 4600:
                return 3;
            default:
                return 1;
        }
    }

    private int getEffectFlag(int effect) {
        switch(effect) {
            case 700:
                return 1;
        }
        return 0;
    }

    /**
     * soundMode 0 plays on the device; soundMode 1 renders to the WAV file and then produces the
     * MP3 named by mp3Title.
     */
    public void processEffect(final int effect, final int soundMode, final String mp3Title) {
        if (!engineStarted) return;

        // The previous task's loop polls isCancelled and exits, then releases the lock that the
        // new task waits on before touching the engine.
        cancelPlayback();

        if (soundMode == 0) {
            broadcastSoundLength();
            handler.removeCallbacks(positionUpdater);
            // The first position broadcast goes out 200 ms after start, once playback has begun;
            // removing callbacks first keeps only one update chain running.
            handler.postDelayed(positionUpdater, 200);
        }

        notifyStatus( 1);
        workTask = new AsyncTask<Integer, Void, Bundle>() {

            // Reports idle only when this task was not cancelled and nothing still plays, so a
            // task that was replaced does not overwrite the status of the one that followed it.
            protected void deliverResult(Bundle result) {
                super.onPostExecute(result);
                if (!isCancelled() && !isPlaying()) {
                    setStatus(0, result);
                }
            }

            // Holds the lock for the whole render, encode and tag sequence, so engine restart and
            // onDestroy wait for it after cancelling the task.
            protected Bundle runEffectTask(Integer... params) {
                synchronized (lock) {
                    Bundle result = new Bundle();

                    if (soundMode == 1 ) {
                        // File output is set before the sound loads, so the render goes to the WAV
                        // file at the recording's sample rate.
                        setFileOutput(StoragePaths.voiceWavPath, sampleRate);

                        int silenceLevel = getSilenceLevel(effect);
                        if (silenceLevel > 0 ) {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "FMODService -> Adding silence seconds...");
                            }
                            WavWriter.copyWithPadding(StoragePaths.recordWavPath, sampleRate, StoragePaths.record2WavPath, silenceLevel);
                            loadSound(StoragePaths.record2WavPath);
                        }else{
                            loadSound(StoragePaths.recordWavPath);
                        }
                    }

                    float playPos = 0;

                    if (AppConfig.debugLogging) {
                        Log.v("VOICE_CHANGER", "FMODService -> playing..." + hashCode());
                    }

                    // The effect is removed and re-added after preparation, so each run starts
                    // from the base frequency.
                    prepareForPlay(getEffectGroup(effect), getEffectFlag(effect));
                    addEffect(effect);

                    startPlayback();

                    // Milliseconds of audio per DSP buffer, divided once more by sampleRate. With
                    // a 1024-sample buffer at 44100 Hz this is ≈ 0.000526, so at the base
                    // frequency each loop step adds 44100 × 0.000526 ≈ 23.2 ms.
                    float basetime = 1000.0f * dspBufferLength / (sampleRate * (float)sampleRate);

                    updateEngine();
                    // The loop pumps the engine and re-applies the modulation until the sound ends
                    // or the task is cancelled.
                    while (!isCancelled() && isPlaying()) {
                        applyEffect(effect, soundMode == 0 ? (long)getPlayPosition() : (long)playPos);
                        // In save mode the simulated position advances in proportion to the
                        // current frequency; at 0.6 × the sample rate the step in the example
                        // above becomes ≈ 13.9 ms.
                        if (soundMode == 1) {
                            playPos += currentFrequency * basetime;
                        }
                        updateEngine();
                    }
                    updateEngine();

                    if (AppConfig.debugLogging) {
                        Log.v("VOICE_CHANGER", "FMODService -> Finished playing..." + hashCode());
                    }

                    if (soundMode == 1) {
                        new File(StoragePaths.record2WavPath).delete();
                        // Restores speaker output and reloads the unpadded recording, so the next
                        // play uses the original sampleRate and soundLength; this is skipped once
                        // onDestroy has set stopped.
                        if (!stopped) {
                            setSpeakerOutput();
                            loadSound(StoragePaths.recordWavPath);
                        }

                        if (!isCancelled()) {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "FMODService -> MP3 encoding...");
                            }
                            // The old MP3 is removed first, and the WAV is deleted once it has
                            // been encoded, so only the new MP3 remains.
                            new File(StoragePaths.voiceMp3Path).delete();
                            LameMp3Encoder.getInstance().encode(StoragePaths.voiceWavPath, 69, StoragePaths.voiceMp3Path, sampleRate);
                            new File(StoragePaths.voiceWavPath).delete();
                        }

                        // Tag-writing errors are only printed, so a saved MP3 without tags still
                        // counts as a finished save.
                        if (!isCancelled())
                        try {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "FMODService -> Writing ID3 Tag...");
                            }
                            File file = new File(StoragePaths.voiceMp3Path);
                            MusicMetadataSet srcSet = new MyID3().read(file);
                            MusicMetadata meta = (MusicMetadata) srcSet.getSimplified();
                            meta.setArtist(getString(R.string.app_name) + " (http://www.sample-app.example)");
                            meta.setSongTitle(mp3Title != null ? mp3Title : "http://www.sample-app.example");
                            meta.setComment("http://www.sample-app.example");
                            new MyID3().update(file, srcSet, meta);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // A cancelled save deletes both outputs, so a partly written MP3 or WAV
                        // does not remain.
                        if (isCancelled()) {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "FMODService -> Cancelled, deleting files...");
                            }
                            new File(StoragePaths.voiceMp3Path).delete();
                            new File(StoragePaths.voiceWavPath).delete();
                        }
                    }

                    return result;
                }
            }

            @Override
            protected Bundle doInBackground(Integer... params) {
                return runEffectTask(params);
            }

            // AsyncTask calls this on the main thread, and only for tasks that were not cancelled.
            @Override
            protected void onPostExecute(Bundle result) {
                deliverResult(result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "FMODService -> mFMODAsyncTask cancelled. " + hashCode());
                }
            }
        };

        // The effect code is passed in but unused, since the task reads the final captured values.
        workTask.execute(effect);
    }

    public void notifyStatus( int status) {
        setStatus(status, null);
    }

    public void setStatus(int status, Bundle result) {
        playStatus = status;
        broadcastStatus(result);
    }

    public void broadcastStatus(Bundle result) {
        Intent getStatusIntent = new Intent("broadcast.FMODService.getStatus");
        getStatusIntent.putExtra("extra.FMODService.status", playStatus);
        if (result != null) {
            getStatusIntent.putExtras(result);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(getStatusIntent);
    }

    /**
     * freq sets the sample rate of the written file; the task passes the loaded sound's
     * sampleRate.
     */
    protected void setFileOutput(String path, int freq) {
        if (engineStarted) {
            cSetFileOutput(path, freq);
        }
    }

    /**
     * A path ending in .mp3, in any letter case, is opened as a stream and anything else as a
     * fully loaded sound. While the engine is off nothing is loaded and true is returned.
     */
    public boolean loadSound (String path) {
        boolean ret = true;
        if (engineStarted) {
            if (path.toLowerCase(Locale.getDefault()).endsWith(".mp3")) {
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Creating stream: " + path);
                }
                ret = cCreateStream(path);
            } else {
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Creating sound: " + path);
                }
                ret = cCreateSound(path);
            }
            if (ret) {
                // The current frequency is also reset to the sound's native rate, so a new sound
                // starts unmodulated.
                sampleRate = currentFrequency = (int)cGetSoundFrequency();
                soundLength = cGetSoundLength();
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Sound loaded: " + path + "\n" + sampleRate + "Hz " + soundLength + " ms");
                }
            }else{
                sampleRate = soundLength = currentFrequency = 0;
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Error loading: " + path);
                }
            }
        }
        return ret;
    }

    public void broadcastStatus() {
        broadcastStatus(null);
    }

    /**
     * Existing effects are cleared first, so only one effect is active; currentFrequency returns
     * to the base rate for the save loop's position step.
     */
    public void addEffect(int effect) {
        if (!engineStarted) return;
        cRemoveEffects(sampleRate);
        currentFrequency = sampleRate;
        cAddEffect(effect, sampleRate);
    }

    protected void prepareForPlay(int effectGroup, int effectFlags) {
        if (engineStarted) {
            cPrepareForPlay(effectGroup, effectFlags);
        }
    }

    public void broadcastPlayPosition() {
        Intent getPlayPositionIntent = new Intent("broadcast.FMODService.getPlayPosition");
        getPlayPositionIntent.putExtra("extra.FMODService.position", getPlayPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(getPlayPositionIntent);
    }

    protected void setPlayPosition(int position) {
        // Seeking is ignored unless a sound is playing.
        if (engineStarted && cIsPlaying()) {
            cSetPosition(position);
        }
    }

    public void broadcastSoundLength() {
        Intent getSoundLengthIntent = new Intent("broadcast.FMODService.getSoundLength");
        getSoundLengthIntent.putExtra("extra.FMOD.Service.soundLength", soundLength);
        LocalBroadcastManager.getInstance(this).sendBroadcast(getSoundLengthIntent);
    }

    /**
     * cancel(false) does not interrupt the worker, which notices the flag on its next loop check;
     * the encoder is also asked to stop, so a save in the MP3 step can end early.
     */
    protected void cancelPlayback() {
        if (workTask != null && !workTask.isCancelled()) {
            if (AppConfig.debugLogging && workTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.v("VOICE_CHANGER", "FMODService -> Canceling mFMODAsyncTask..." + workTask.hashCode());
            }
            workTask.cancel(false);
            LameMp3Encoder.getInstance().cancel();
        }
    }

    protected void startPlayback() {
        if (engineStarted) {
            cPlayPrepared();
        }
    }

    protected void setSpeakerOutput() {
        if (engineStarted) {
            cSetSpeakerOutput();
        }
    }

    protected boolean isPlaying() {
        if (engineStarted) {
            return cIsPlaying();
        }else{
            return false;
        }
    }

    protected void updateEngine() {
        if (engineStarted) {
            cUpdate();
        }
    }

    protected void pausePlayback() {
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "FMODService -> pause()");
        }
        if (engineStarted) {
            // Cancelling first makes the worker's loop exit, so it no longer applies effects while
            // playback is paused.
            cancelPlayback();
            cPause(true);
        }
    }

    protected int getPlayPosition() {
        // Reports 0 when nothing plays, which is also the position sent by positionUpdater right
        // before its chain stops.
        if (engineStarted && cIsPlaying()) {
            return cGetPosition();
        }else{
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        // Set first so that a save task still finishing skips reloading the engine that is about
        // to be ended.
        stopped = true;

        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "FMODService -> onDestroy");
        }

        handler.removeCallbacks(positionUpdater);
        cancelPlayback();

        playStatus = 0;

        // Taken after cancellation so cEnd waits until the worker leaves its locked section;
        // engineStarted is cleared first, so the guarded wrappers do nothing afterwards.
        synchronized (lock) {
            if (engineStarted) {
                engineStarted = false;
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "FMODService -> cEnd()");
                }
                cEnd();
                ((VoiceChangerApplication)getApplication()).closeFmod();
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
