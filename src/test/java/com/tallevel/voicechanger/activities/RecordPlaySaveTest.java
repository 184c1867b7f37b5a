/*
 * Drives the main screen end to end under Robolectric: each test records about a second through
 * the microphone after granting permissions, then plays the recording through effect rows, saves
 * it as an MP3, turns it into a video, sets it as a ringtone, or speaks typed text into it. The
 * work is spread over the activity, the app's services and background threads, so the steps
 * alternate clicks with driver.pumpServices, main-looper idling and AppDriver.waitFor polls that
 * have timeouts. The driver's services are destroyed after every test.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mpatric.mp3agic.Mp3File;
import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.MediaStoreProvider;
import com.tallevel.voicechanger.EffectItem;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordPlaySaveTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver, and
     * tearDown destroys its services.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.destroyServices();
    }

    /**
     * Returns the main activity holding a recording of about one second. Storage is granted before
     * the activity is built, but the microphone is granted only after the record click has asked
     * for it, so the runtime request path is exercised. The second click stops recording after a
     * real one-second sleep.
     */
    private MainActivity recordOneSecond() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.toneMicrophone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The microphone is asked for, and the user allows it
        activity.findViewById(R.id.recordButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        AppDriver.grant(Manifest.permission.RECORD_AUDIO);
        // Both steps are needed: the grant makes later permission checks pass, and answer delivers
        // the result of the pending request to the activity.
        ShadowActivityPermissions.answer(activity, PackageManager.PERMISSION_GRANTED);

        AppDriver.sleep(1000);
        activity.findViewById(R.id.recordButton).performClick();
        // Pumped after the stop click so the service work that the click starts runs before the
        // caller checks the result.
        driver.pumpServices();
        return activity;
    }

    /**
     * getChildAt counts only the rows currently laid out, so the adapter position is shifted by
     * the first visible one. For example, position 2 with the list at the top is child 2. A row
     * that is off screen gives null.
     */
    private View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.effectsListView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void recordingPlaysWithEffectsSeeksAndStops() throws Exception {
        final MainActivity activity = recordOneSecond();
        // The canonical WAV header is 44 bytes, so this counts only the sample data. One second of
        // 16-bit mono at 16 kHz is 32000 bytes, which lies inside the accepted band.
        long wavBytes = new File(StoragePaths.recordWavPath).length() - 44;
        assertTrue("about a second at 16 kHz: " + wavBytes, wavBytes > 20000 && wavBytes < 48000);

        // Each of the first two effects plays to its end: the row shows its stop control while the
        // position advances, then shows its play control again once the effect goes inactive by
        // itself.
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
        // setProgress called from code is not a user drag, so the listener's release callback is
        // invoked by hand to make the row seek.
        seekBar.setProgress(seekBar.getMax() / 2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        driver.pumpServices();
        // The row jumps to the thumb; the service's next position goes on from there
        final int thumb = effect.getCurrentValue();
        // The value must be half of the maximum, allowing one unit for integer rounding.
        assertEquals(effect.getMaxValue() / 2, thumb, 1);
        AppDriver.waitFor(() -> effect.getCurrentValue() != thumb, 1000);
        assertTrue(effect.getCurrentValue() > thumb);

        // Play is pressed again, and the test waits for the effect to be active, so that the stop
        // click below acts on a playing effect.
        row(activity, 2).findViewById(R.id.playImageButton).performClick();
        driver.pumpServices();
        AppDriver.waitFor(() -> effect.isActive(), 3000);
        row(activity, 2).findViewById(R.id.stopImageButton).performClick();
        driver.pumpServices();
        assertTrue(!effect.isActive());
        // The service broadcasts no more positions once stopped
        int stoppedAt = effect.getCurrentValue();
        // Both a real 400 ms and 400 ms of main-looper time pass, which covers positions sent from
        // another thread as well as ones posted with a delay.
        AppDriver.sleep(400);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(stoppedAt, effect.getCurrentValue());
    }

    /** Chooses the more button's action on the row, and waits for the voice to be rendered */
    private void chooseMore(MainActivity activity, int row, int action) throws Exception {
        // action is the index of the row in the more dialog's list, such as MainActivity.SAVE.
        row(activity, row).findViewById(R.id.moreImageButton).performClick();
        AppDriver.clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), action);
    }

    @Test
    public void savingWritesATaggedMp3OfTheRecordingsLength() throws Exception {
        MainActivity activity = recordOneSecond();
        chooseMore(activity, 0, MainActivity.SAVE);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name prompt is accepted as it stands. The file lands in the downloads folder some
        // time later, hence the 20 s poll.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        driver.pumpServices();

        final File downloads = new File(AppSettings.getDownloadsDir(activity));
        AppDriver.waitFor(() -> downloads.list().length > 0, 20000);
        String name = downloads.list()[0];
        assertTrue(name, name.matches(StoragePaths.fileNamePattern));

        Mp3File mp3 = new Mp3File(new File(downloads, name).getPath());
        // mp3agic works the duration out from the frames, and it must land within 200 ms of the
        // one-second recording.
        assertTrue("length " + mp3.getLengthInMilliseconds(), Math.abs(mp3.getLengthInMilliseconds() - 1000) < 200);
        // The test expects the tag title Duck for the effect at row 0.
        assertEquals("Duck", mp3.getId3v2Tag().getTitle());
        assertTrue(mp3.getId3v2Tag().getArtist().startsWith("Voice Changer for Kids"));
    }

    @Test
    public void videoIsMadeFromTheDefaultFrameAndTheVoiceThenPlayedSharedAndDeleted() throws Exception {
        MainActivity main = recordOneSecond();
        chooseMore(main, 0, MainActivity.VIDEO);
        driver.pumpServices();
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 20000);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A start for result is also recorded as a plain started activity. Popping that copy keeps
        // the later peekNextStartedActivity wait from returning the picker instead of the video
        // screen.
        shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        // The picker is built from the exact intent the main activity sent. Its result is fed back
        // by hand because activities built separately do not pass results to each other.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        picker.findViewById(R.id.defaultImageButton).performClick();
        AppDriver.waitFor(picker::isFinishing, 5000);
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 30000);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), show.getComponent().getClassName());
        File video = new File(show.getStringExtra("extra.VideoActivity.VideoPath"));
        // ffprobe prints one codec type per stream and then the duration. That gives video, audio,
        // seconds for the video, and audio, seconds for the voice MP3, which is why index 1 is
        // read for the voice.
        String[] probe = ffprobe(video);
        assertEquals("video,audio", probe[0] + "," + probe[1]);
        double voice = Double.parseDouble(ffprobe(new File(StoragePaths.voiceMp3Path))[1]);
        assertTrue("video " + probe[2] + " s, voice " + voice + " s", Math.abs(Double.parseDouble(probe[2]) - voice) < 0.3);

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, show).setup().get();
        player.findViewById(R.id.playVideoButton).performClick();
        assertTrue(player.videoView.isPlaying());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.shareMenu));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // Sharing goes through a chooser, which wraps the real intent in EXTRA_INTENT. Its stream
        // must be a content URI, not a file path.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.deleteMenu));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the player finishes, the test checks that the video file is gone.
        AppDriver.waitFor(player::isFinishing, 5000);
        assertFalse(video.exists());
    }

    /** The codec types of the file's streams, then its duration */
    private static String[] ffprobe(File file) throws Exception {
        // Needs ffprobe on the host's PATH. The options suppress everything except errors and
        // print bare values, without section wrappers or keys.
        java.lang.Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", file.getPath()).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall the child
        // process. Splitting on any run of whitespace also drops blank lines.
        String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\\s+");
        p.waitFor();
        return lines;
    }

    @Test
    public void setAsRingtoneStoresTheVoiceAndMakesItTheDefault() throws Exception {
        // Registers a provider under the MediaStore authority, so the app's insert of the ringtone
        // has somewhere to go.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = recordOneSecond();
        // Write-settings access is allowed through AppOps, so that check does not block changing
        // the default ringtone.
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // Where the file can't be copied to the public folder, the error shows and no default is set
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "voice-changer-Duck.mp3");
        // mkdirs creates a folder under the target name with a child inside it, so nothing can be
        // copied to that name.
        File blocker = new File(ringtone, "folder");
        assertTrue(blocker.mkdirs());
        chooseMore(main, 0, MainActivity.RINGTONE);
        driver.pumpServices();
        String error = main.getString(R.string.error);
        AppDriver.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        // The child must be deleted first, because a folder that is not empty refuses deletion.
        assertTrue(blocker.delete() && ringtone.delete());
        chooseMore(main, 0, MainActivity.RINGTONE);
        driver.pumpServices();
        String set = main.getString(R.string.ringtone_set);
        AppDriver.waitFor(() -> set.equals(ShadowToast.getTextOfLatestToast()), 20000);

        // More than 1000 bytes shows that real audio was copied, not an empty file.
        assertTrue(ringtone.length() > 1000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void typedTextIsSpokenInTheChosenLanguageIntoTheRecording() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // French is made available to the shadow engine and chosen in the preferences before the
        // button is clicked.
        PreferenceHelper.setStringPref(main, "tts_lang", AppSettings.localeToTag(Locale.FRANCE));

        main.findViewById(R.id.textToSpeechButton).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.inputEditText)).setText("Bonjour");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The synthesis outcome is set before init is reported, so it is ready when synthesis runs
        // after a successful init.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
        assertEquals("Bonjour", shadowOf(tts).getLastSynthesizeToFileText());
        AppDriver.waitFor(() -> new File(StoragePaths.recordWavPath).exists(), 5000);
        // The spoken audio ends up at the record path, and the temporary WAV must not be left
        // behind.
        assertFalse(new File(StoragePaths.tmpWavPath).exists());
    }
}
