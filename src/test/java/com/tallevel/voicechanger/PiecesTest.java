/*
 * Tests single app pieces directly, without starting an activity. Each test builds its input by
 * hand and drives the piece through the Robolectric main looper, the file system or a plain call.
 * It then reads the outcome back from views, files, a list of callback names or serialized text.
 */
package com.tallevel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.drawable.TransitionDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.a.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.WavWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    @Test
    public void recordingsAdapterBindsAPlayingNewRow() {
        TrackItem item = new TrackItem("/sdcard/voice-changer-duck.mp3", "Duck");
        // Started at position 3000 with progress 1500 and marked ready, the item should bind as
        // playing, with the seek bar at half its max. Binding it should also consume the ready
        // flag.
        item.start();
        item.setPosition(3000);
        item.setProgress(1500);
        item.setReady(true);
        // The theme wrapper lets the inflated row resolve the app's theme attributes through its
        // context.
        ContextThemeWrapper screen = new ContextThemeWrapper(AppDriver.app(), R.style.AppTheme);
        RecordingsAdapter adapter = new RecordingsAdapter(screen, new ArrayList<>(Collections.singletonList(item)));
        View row = adapter.getView(0, null, new FrameLayout(screen));

        assertEquals(View.VISIBLE, row.findViewById(R.id.stopButtonLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.playButtonLayout).getVisibility());
        SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekBar);
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
        assertEquals("Duck", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertTrue(row.getBackground() instanceof TransitionDrawable);
        assertFalse(item.isReady());
    }

    /**
     * Creates the folder if needed, then an empty file in it; an existing file of that name is
     * truncated to zero bytes.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void cacheCleanerMovesTheOldTempFolder() throws Exception {
        File oldDir = new File(StoragePaths.oldTempDir);
        file(oldDir, "record.wav");
        File saved = file(oldDir, "voice-changer-duck.mp3");
        File junk = file(oldDir, "tmp.wav");
        final List<String> events = new ArrayList<>();
        StoragePaths.CacheCleaner cleaner = new StoragePaths.CacheCleaner() {
            protected void onCleanupStarted() { events.add("started"); }
            protected void onCleanupSucceeded() { events.add("succeeded"); }
            protected void onCleanupFinished() { events.add("finished"); }
        };

        // Without the storage permission there is nothing to do
        cleaner.cleanup(AppDriver.app());
        // Without the permission only the finished callback fires, and it fires at once, since the
        // list is checked without waiting on the looper.
        assertEquals("[finished]", events.toString());

        events.clear();
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cleaner.cleanup(AppDriver.app());
        // With the permission the cleanup finishes later, so the test polls the looper for up to 5
        // s until the finished callback arrives.
        AppDriver.waitFor(() -> events.contains("finished"), 5000);
        assertEquals("[started, succeeded, finished]", events.toString());
        // After cleanup, record.wav is found at the current record path and the temp folder holds
        // a .nomedia marker. The saved recording stays where it was, and tmp.wav is gone.
        assertTrue(new File(StoragePaths.recordWavPath).exists());
        assertTrue(new File(StoragePaths.tempDir, ".nomedia").exists());
        assertTrue(saved.exists());
        assertFalse(junk.exists());
    }

    @Test
    public void pausedCountDownFinishesOnlyAfterItsRemainingTime() {
        final List<String> events = new ArrayList<>();
        PausableCountDown countDown = new PausableCountDown(3000, 1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() { events.add("finished"); }
        };
        countDown.start();
        // Worked timing: 1500 ms of a 3000 ms run leaves 1500 ms, and ten paused seconds must not
        // finish it. After resume, 1000 ms is still short of the 1500 left, and the next 1500 ms
        // goes past it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        countDown.pause();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(events.isEmpty() && countDown.isPaused());

        countDown.resume();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("[finished]", events.toString());
    }

    @Test
    public void paddingAStereoRecordingKeepsItsChannels() throws Exception {
        File in = new File(AppDriver.app().getCacheDir(), "stereo.wav"), out = new File(AppDriver.app().getCacheDir(), "padded.wav");
        try (DataOutputStream wav = new DataOutputStream(new FileOutputStream(in))) {
            WavWriter.writeWavHeader(wav, (short) 2, 8000, 16, (short) 16, 8);
            wav.write(new byte[8]);
        }
        WavWriter.copyWithPadding(in.getPath(), 8000, out.getPath(), 1);
        byte[] padded = Files.readAllBytes(out.toPath());
        // Byte 22 of a canonical 44-byte WAV header is the low byte of the little-endian channel
        // count, so 2 shows the output is still stereo.
        assertEquals(2, padded[22]);
        // Expected size: the 44-byte header, the 8 input data bytes, and 8000 frames of 2 channels
        // times 2 bytes, which is 32000 bytes of padding, 32052 bytes in total.
        assertEquals(44 + 8 + 8000 * 2 * 2, padded.length);
    }

    /**
     * Its single camelCase field lets the test see the naming policy turn effectName into
     * effect_name.
     */
    static class Voice {
        String effectName = "duck";
    }

    @Test
    public void fieldNamingPolicyNamesGsonFields() {
        // The policy is imported from com.google.a, not from Gson's own package, yet it must plug
        // into GsonBuilder as a field naming strategy and give lower case with underscores.
        assertEquals("{\"effect_name\":\"duck\"}", new GsonBuilder()
                .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().toJson(new Voice()));
    }
}
