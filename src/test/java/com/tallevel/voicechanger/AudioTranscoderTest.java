/*
 * Checks that when a video cannot be made, createVideo throws "Error creating video" and deletes
 * the output file it was handed.
 */
package com.tallevel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioTranscoderTest {

    @Test
    public void failedVideoDeletesTheOutputAndThrows() throws Exception {
        File output = new File(StoragePaths.tempDir, "broken.mp4");
        output.getParentFile().mkdirs();
        // An empty file is put at the output path first, so the last assertion shows that the
        // failure deleted it and not merely that nothing was written.
        new FileOutputStream(output).close();
        try {
            AudioTranscoder.create().createVideo(AppDriver.app(), "missing.mp3", "missing.mp3", output.getPath(), 44100);
            fail();
        } catch (Exception e) {
            assertEquals("Error creating video", e.getMessage());
        }
        assertFalse(output.exists());
    }
}
