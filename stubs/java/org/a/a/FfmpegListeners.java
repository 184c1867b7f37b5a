/*
 * Stand-in for the ffmpeg wrapper's listener holder, not served here: Ffmpeg reports to it.
 */
package org.a.a;

public final class FfmpegListeners {
    public interface OutputListener {
        /** One line that ffmpeg printed */
        void onOutput(String line);

        /** ffmpeg's exit value */
        void onExit(int exitValue);
    }
}
