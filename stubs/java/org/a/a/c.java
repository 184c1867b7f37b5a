/*
 * Stand-in for the ffmpeg wrapper's callback holder (org.a.a.c), not served here: a_2 reports to it.
 */
package org.a.a;

public final class c {
    public interface a_2 {
        /** One line that ffmpeg printed */
        void a(String line);

        /** ffmpeg's exit value */
        void a(int exitValue);
    }
}
