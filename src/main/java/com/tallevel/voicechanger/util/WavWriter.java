/*
 * Writes a canonical 44-byte PCM WAV header and rebuilds a WAV file with silence appended. It
 * copies the sample data that follows the old header, then writes zero bytes. The static fields
 * supply the values copyWithPadding passes to writeWavHeader.
 */
package com.tallevel.voicechanger.util;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavWriter {
    /**
     * These are public mutable defaults; changing one affects every later copyWithPadding call.
     */
    public static int headerSize = 44;
    public static short bitsPerSample = 16;
    public static short audioFormat = 1;
    public static int fmtChunkSize = 16;

    /**
     * WAV stores numbers little-endian while DataOutputStream writes big-endian, so every number
     * is byte-reversed. With 2 channels at 16 bits, blockAlign is 4, and at 44100 Hz byteRate is
     * 176400. The RIFF size of 36 + dataLength is the file length minus 8.
     */
    public static void writeWavHeader(DataOutputStream outputStream, short channels, int sampleRate, int fmtChunkSize, short bitsPerSample, int dataLength) throws IOException
    {
        short blockAlign = (short)(channels * bitsPerSample / 8);
        int byteRate = sampleRate * bitsPerSample * channels / 8;
        outputStream.writeBytes("RIFF");
        outputStream.writeInt(Integer.reverseBytes(36 + dataLength));
        outputStream.writeBytes("WAVE");
        outputStream.writeBytes("fmt ");
        outputStream.writeInt(Integer.reverseBytes(fmtChunkSize));// Sub-chunk size, 16 for PCM
        outputStream.writeShort(Short.reverseBytes((short) 1));// AudioFormat, 1 for PCM
        outputStream.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
        outputStream.writeInt(Integer.reverseBytes(sampleRate));// Sample rate
        outputStream.writeInt(Integer.reverseBytes(byteRate));
        outputStream.writeShort(Short.reverseBytes(blockAlign));
        outputStream.writeShort(Short.reverseBytes(bitsPerSample));// Bits per sample
        outputStream.writeBytes("data");
        outputStream.writeInt(Integer.reverseBytes(dataLength));
    }

    public static void copyWithPadding(String offlineFileName, int sampleRate, String outputFilename, int paddingAtTheEndInSeconds) {
        FileInputStream inputStream = null;
        DataOutputStream outputStream = null;

        // With 16 bits per sample, 44100 Hz gives 88200 bytes of padding per second and channel.
        int bytePerSecond = sampleRate * bitsPerSample / 8;

        try {
            inputStream = new FileInputStream(offlineFileName);
            outputStream = new DataOutputStream(new FileOutputStream(outputFilename, false));

            // The channel count is read from the input's header, at byte 22, little-endian
            ByteBuffer channels = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            inputStream.getChannel().read(channels, 22);
            bytePerSecond *= channels.getShort(0);

            // The input is taken to start with a 44-byte header, so its data length is its size
            // minus 44. For example, an 88244-byte mono input with 2 s of padding at 44100 Hz
            // gives 88200 + 176400 = 264600.
            writeWavHeader(outputStream, channels.getShort(0), sampleRate, fmtChunkSize, bitsPerSample, bytePerSecond * paddingAtTheEndInSeconds + (int)(inputStream.getChannel().size()-headerSize));

            byte[] buffer = new byte[4096];
            int len;

            inputStream.skip(headerSize); //Skip header

            while((len = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, len);

            if (paddingAtTheEndInSeconds > 0) {
                //Write padding
                byte[] buffer2 = new byte[bytePerSecond];

                for (int i = 0; i < buffer2.length; i++)
                    buffer2[i] = 0;

                for (int i = 0; i < paddingAtTheEndInSeconds; i++)
                    outputStream.write(buffer2);
            }

            //Close streams
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            // An I/O error is only logged, and the finally block closes whichever streams were
            // opened.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
