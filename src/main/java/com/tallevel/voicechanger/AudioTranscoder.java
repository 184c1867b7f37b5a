/*
 * Runs audio transcoding and image-plus-audio video creation through the Ffmpeg helper, with one
 * shared callback. Each call builds an Ffmpeg over StoragePaths.tempDir and hands it the callback and
 * paths. It then checks the exit value the callback recorded. On a non-zero value it deletes the
 * output file and throws. Instances come only from create.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.a.a.Ffmpeg;
import org.a.a.FfmpegListeners;

/**
 * Utility class to perform audio transcoding actions
 */
public class AudioTranscoder {
    /**
     * Null means no exit value has been reported yet, and both checks treat null as success.
     */
    protected Integer exitCode;

    //Callback
    protected FfmpegListeners.OutputListener callback = new FfmpegListeners.OutputListener() {
        @Override
        public void onOutput(String line) {
            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "Ffmpeg output: " + line);
            }
        }

        @Override
        public void onExit(int exitValue) {
            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "Ffmpeg exit value: " + exitValue);
            }

            exitCode = exitValue;
        }
    };

    private AudioTranscoder() {}

    /**
     * Static constructor
     * @return new instance
     */
    public static AudioTranscoder create(){
        AudioTranscoder audioTranscoder = new AudioTranscoder();
        audioTranscoder.exitCode = null;

        return audioTranscoder;
    }

    /**
     * Transcode audio file
     * throws Exception if any errors occur
     */
    public void transcodeAudio(Context context, String inputPath, String outputPath, int channels, int bitRate) throws Exception{
        // Uses StoragePaths.tempDir, so StoragePaths.initPaths must already have run in
        // VoiceChangerApplication.onCreate.
        Ffmpeg ffmpeg = new Ffmpeg(context, new File(StoragePaths.tempDir));
        try {
            ffmpeg.transcodeAudio(callback, inputPath, outputPath, channels, bitRate);
        } catch (InterruptedException e) {
            ffmpeg.kill(false, false);//Terminate ffmpeg process

            //Delete target file
            new File(outputPath).delete();
        }

        // For example, an exit value of 1 deletes the output and throws; 0 or no reported value
        // returns normally.
        if (exitCode != null && exitCode != 0) {
            //Delete target file
            new File(outputPath).delete();

            throw new Exception("Error transcoding audio");
        }
    }

    /**
     * Create video file from image and audio
     * throws Exception if any errors occur
     */
    public void createVideo(Context context, String inputAudioPath, String inputRenderPath, String outputVideoPath, int ffmpegFrequency) throws Exception{
        Ffmpeg ffmpeg = new Ffmpeg(context, new File(StoragePaths.tempDir));
        try {
            // Passes StoragePaths.frameJpgPath along with the render input, the output path and
            // the given frequency.
            ffmpeg.createVideo(callback, StoragePaths.frameJpgPath, inputRenderPath, outputVideoPath, ffmpegFrequency);
        } catch (InterruptedException e) {
            ffmpeg.kill(false, false);//Terminate ffmpeg process

            //Delete target file
            new File(outputVideoPath).delete();
        }

        // Same outcome rule as transcodeAudio: a non-zero recorded exit value deletes the video
        // and throws.
        if (exitCode != null && exitCode != 0) {
            //Delete target file
            new File(outputVideoPath).delete();

            throw new Exception("Error creating video");
        }
    }
}
