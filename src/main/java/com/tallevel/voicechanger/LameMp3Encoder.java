/*
 * Turns a 16-bit little-endian PCM WAV into an MP3 through one shared instance. cancel() may be
 * called from another thread, and the volatile flag it sets ends the read loop. encode clears the
 * flag on entry, so a cancel sent before a call starts is lost.
 */
package com.tallevel.voicechanger;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes 16-bit PCM WAV files (44-byte header) to MP3; cancel stops an encoding in progress
 */
public class LameMp3Encoder {
    private static final LameMp3Encoder instance = new LameMp3Encoder();

    private volatile boolean cancelled;

    public static LameMp3Encoder getInstance() {
        return instance;
    }

    /**
     * Returns true when the whole file was encoded
     */
    public boolean encode(String wavPath, int bitRate, String mp3Path, int sampleRate) {
        cancelled = false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(wavPath));
             FileOutputStream out = new FileOutputStream(mp3Path)) {
            byte[] header = new byte[44];
            in.readFully(header);
            // Bytes 22-23 are the WAV header's little-endian channel count: 0x02, 0x00 gives 2.
            // The sample rate comes from the caller, not from the header.
            int channels = (header[22] & 0xff) | (header[23] & 0xff) << 8;

            LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false),
                    bitRate, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int read;
            while (!cancelled && (read = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            // Runs after a cancel too, so the partial MP3 is flushed and kept, though the method
            // then returns false.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            encoder.close();
            return !cancelled;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
