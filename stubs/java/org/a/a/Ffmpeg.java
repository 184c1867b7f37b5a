/*
 * Stand-in for the ffmpeg wrapper's runner, not served here: runs Debian's ffmpeg (on the
 * PATH) in the temp folder, reports each line it prints and its exit value to the listener, and
 * blocks until it ends.
 */
package org.a.a;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Ffmpeg {
    private final File tempDir;
    private volatile Process process;

    public Ffmpeg(Context context, File tempDir) {
        this.tempDir = tempDir;
    }

    /** Transcodes audio to the given channels and bit rate (kbit/s) */
    public void transcodeAudio(FfmpegListeners.OutputListener listener, String input, String output, int channels, int bitRate) throws InterruptedException {
        run(listener, "-i", input, "-ac", String.valueOf(channels), "-b:a", bitRate + "k", output);
    }

    /** Makes a video of a still image for as long as the audio lasts */
    public void createVideo(FfmpegListeners.OutputListener listener, String image, String audio, String output, int frequency) throws InterruptedException {
        run(listener, "-loop", "1", "-framerate", "25", "-i", image, "-i", audio,
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libx264", "-tune", "stillimage", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-ar", String.valueOf(frequency), "-shortest", "-fflags", "+shortest", "-max_interleave_delta", "100M", output);
    }

    /** Ends the running ffmpeg */
    public void kill(boolean wait, boolean force) {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    private void run(FfmpegListeners.OutputListener listener, String... args) throws InterruptedException {
        String[] command = new String[args.length + 3];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-nostdin";
        System.arraycopy(args, 0, command, 3, args.length);
        tempDir.mkdirs();
        try {
            process = new ProcessBuilder(Arrays.asList(command)).directory(tempDir).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    listener.onOutput(line);
                }
            }
            listener.onExit(process.waitFor());
        } catch (IOException e) {
            listener.onOutput(e.toString());
            listener.onExit(-1);
        } finally {
            process = null;
        }
    }
}
