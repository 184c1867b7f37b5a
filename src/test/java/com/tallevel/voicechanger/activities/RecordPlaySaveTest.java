package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mpatric.mp3agic.Mp3File;
import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.EffectItem;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.kids.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordPlaySaveTest {
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.destroyServices();
    }

    private MainActivity recordOneSecond() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.toneMicrophone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The microphone is asked for, and the user allows it
        activity.findViewById(R.id.recordButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        AppDriver.grant(Manifest.permission.RECORD_AUDIO);
        ShadowActivityPermissions.answer(activity, PackageManager.PERMISSION_GRANTED);

        AppDriver.sleep(1000);
        activity.findViewById(R.id.recordButton).performClick();
        driver.pumpServices();
        return activity;
    }

    private View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.effectsListView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void recordingPlaysWithEffectsSeeksAndStops() throws Exception {
        final MainActivity activity = recordOneSecond();
        long wavBytes = new File(StoragePaths.recordWavPath).length() - 44;
        assertTrue("about a second at 16 kHz: " + wavBytes, wavBytes > 20000 && wavBytes < 48000);

        for (final int position : new int[]{0, 1}) {
            final EffectItem effect = (EffectItem) ((ListView) activity.findViewById(R.id.effectsListView)).getItemAtPosition(position);
            row(activity, position).findViewById(R.id.playImageButton).performClick();
            driver.pumpServices();
            AppDriver.waitFor(() -> effect.isActive() && effect.getCurrentValue() > 0, 3000);
            assertEquals(View.VISIBLE, row(activity, position).findViewById(R.id.stopButtonLayout).getVisibility());
            assertTrue(effect.getMaxValue() > 800);
            AppDriver.waitFor(() -> !effect.isActive(), 3000);
            assertEquals(View.VISIBLE, row(activity, position).findViewById(R.id.playButtonLayout).getVisibility());
        }

        // Seeking moves the position, stopping ends the playing
        final EffectItem effect = (EffectItem) ((ListView) activity.findViewById(R.id.effectsListView)).getItemAtPosition(2);
        row(activity, 2).findViewById(R.id.playImageButton).performClick();
        driver.pumpServices();
        AppDriver.waitFor(() -> effect.isActive() && effect.getMaxValue() > 0, 3000);
        SeekBar seekBar = (SeekBar) row(activity, 2).findViewById(R.id.seekBar);
        seekBar.setProgress(seekBar.getMax() * 8 / 10);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        driver.pumpServices();
        AppDriver.waitFor(() -> effect.getCurrentValue() >= effect.getMaxValue() * 8 / 10, 1000);

        row(activity, 2).findViewById(R.id.playImageButton).performClick();
        driver.pumpServices();
        AppDriver.waitFor(() -> effect.isActive(), 3000);
        row(activity, 2).findViewById(R.id.stopImageButton).performClick();
        driver.pumpServices();
        assertTrue(!effect.isActive());
        // The service broadcasts no more positions once stopped
        int stoppedAt = effect.getCurrentValue();
        AppDriver.sleep(400);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(stoppedAt, effect.getCurrentValue());
    }

    @Test
    public void savingWritesATaggedMp3OfTheRecordingsLength() throws Exception {
        MainActivity activity = recordOneSecond();
        row(activity, 0).findViewById(R.id.moreImageButton).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        driver.pumpServices();

        final File downloads = new File(AppSettings.getDownloadsDir(activity));
        AppDriver.waitFor(() -> downloads.list().length > 0, 20000);
        String name = downloads.list()[0];
        assertTrue(name, name.matches(StoragePaths.fileNamePattern));

        Mp3File mp3 = new Mp3File(new File(downloads, name).getPath());
        assertTrue("length " + mp3.getLengthInMilliseconds(), Math.abs(mp3.getLengthInMilliseconds() - 1000) < 200);
        assertEquals("Duck", mp3.getId3v2Tag().getTitle());
        assertTrue(mp3.getId3v2Tag().getArtist().startsWith("Voice Changer for Kids"));
    }
}
