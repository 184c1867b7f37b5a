/*
 * Drives the main screen's navigation drawer the way a user would. Each test clicks a drawer row
 * by position and answers any permission request. It then follows the started intent into the next
 * activity and checks what that screen stores or shows. Positions 0 to 5 lead to settings, saved
 * recordings, realtime, sharing, support mail and the about dialog, so reordering the drawer
 * breaks these tests. Background work is awaited by polling the looper through AppDriver.waitFor.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /** Opens the drawer entry at the position, and the activity that it starts */
    private static <T extends Activity> ActivityController<T> openEntry(MainActivity main, int position, Class<T> type) {
        AppDriver.clickRow((ListView) main.findViewById(R.id.drawerListView), position);
        // getNextStartedActivity consumes the intent it returns, so each call sees only starts
        // made after the previous one. The activity is then built from that same intent, so any
        // extras reach it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /**
     * Each test builds its own main activity, taken through resume, so no drawer state carries
     * over between tests.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void settingsStoresTheChosenTtsLanguage() throws Exception {
        // France is reported available before the settings screen starts, so that it can appear
        // among the language choices.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        MainPreferenceActivity settings = openEntry(main(), 0, MainPreferenceActivity.class).get();
        // The test fires the engine's init listener with SUCCESS itself. It then waits up to 20 s
        // for the language preference to finish loading its entries.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppDriver.waitFor(() -> settings.ttsLanguagePreference.isLoaded(), 20000);

        ListView list = settings.getListView();
        AppDriver.clickRow(list, 0);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // The French entry is found by its tag rather than by a fixed index. french > 0 requires
        // that it exists and is not the first choice.
        int french = java.util.Arrays.asList(settings.ttsLanguagePreference.getEntryValues()).indexOf(AppSettings.localeToTag(Locale.FRANCE));
        assertTrue(french > 0);
        shadowOf(choices).clickOnItem(french);
        ShadowLooper.idleMainLooper();

        // The stored choice must map back from its tag to the same Locale.
        assertEquals(Locale.FRANCE, AppSettings.getTtsLocale(settings));
    }

    @Test
    public void hidingSavedRecordingsFromPlayersTogglesNomedia() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SavedRecordingsPreferenceActivity screen = openEntry(main(), 1, SavedRecordingsPreferenceActivity.class).get();
        File nomedia = new File(StoragePaths.audioDir, ".nomedia");

        // Row 0 toggles hiding. The first click writes .nomedia in the audio folder behind a
        // progress dialog. The second click waits until that dialog has closed, then must remove
        // the file.
        AppDriver.clickRow(screen.getListView(), 0);
        AppDriver.waitFor(() -> nomedia.exists(), 5000);
        AppDriver.waitFor(() -> !screen.progressDialog.isShowing(), 5000);
        AppDriver.clickRow(screen.getListView(), 0);
        AppDriver.waitFor(() -> !nomedia.exists(), 5000);
    }

    @Test
    public void pickedFolderIsWhereRecordingsGoAndReadOnlyFoldersAreRefused() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = main();
        // The audio folder's parent is stored as the downloads folder later and must be accepted;
        // /proc/sys is a folder the app cannot write to.
        File picked = new File(StoragePaths.audioDir).getParentFile();
        PreferenceHelper.setStringPref(main, "downloads", "/proc/sys");

        // A folder other than the app's: the folder picker shows, and hiding does not
        SavedRecordingsPreferenceActivity screen = openEntry(main, 1, SavedRecordingsPreferenceActivity.class).get();
        // While the downloads folder is not the app's own, the preference keyed hrmp is left off
        // the screen.
        assertNull(screen.findPreference("hrmp"));
        AppDriver.clickRow(screen.getListView(), 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Confirming in the picker is refused: the picker stays open, a new dialog shows the
        // read-only message, and the stored folder is unchanged.
        picker.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isShowing());
        assertEquals(screen.getString(R.string.read_only_folder),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("/proc/sys", AppSettings.getDownloadsDir(screen));

        // The refusal left the picker open, so it is dismissed by hand. The screen is then opened
        // again after the stored folder changes.
        picker.dismiss();
        PreferenceHelper.setStringPref(main, "downloads", picked.getPath());
        screen = openEntry(main, 1, SavedRecordingsPreferenceActivity.class).get();
        AppDriver.clickRow(screen.getListView(), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The writable folder is stored as soon as OK is clicked, since it is checked without
        // running the looper.
        assertEquals(picked.getPath(), AppSettings.getDownloadsDir(screen));
    }

    @Test
    public void savedRecordingsAskForStorageAndCloseWithoutIt() {
        // Started directly without the storage permission, the saved-recordings screen finishes at
        // once.
        assertTrue(Robolectric.buildActivity(SavedRecordingsPreferenceActivity.class).setup().get().isFinishing());
        MainActivity main = main();
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);

        // Refused: the storage message shows and nothing starts
        AppDriver.clickRow(drawer, 1);
        ShadowActivityPermissions.answer(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.storage_needed), ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());

        AppDriver.clickRow(drawer, 1);
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow grants the permission before the answer is delivered, so a later permission
        // check agrees with the granted result.
        ShadowActivityPermissions.answer(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(SavedRecordingsPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void realtimeAsksForTheMicrophoneThenHandsBuffersToTheEngineUntilPaused() throws Exception {
        // The tone source has to be in place before the realtime screen opens the microphone; only
        // its short-array reads add to AppDriver.shortSamplesRead.
        AppDriver.toneMicrophone();
        MainActivity main = main();
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);

        // Refused: nothing starts
        AppDriver.clickRow(drawer, 2);
        ShadowActivityPermissions.answer(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).getNextStartedActivity());

        AppDriver.clickRow(drawer, 2);
        AppDriver.grant(Manifest.permission.RECORD_AUDIO);
        ShadowActivityPermissions.answer(main, PackageManager.PERMISSION_GRANTED);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RealtimeActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<RealtimeActivity> realtime = Robolectric.buildActivity(RealtimeActivity.class, started).setup();
        long before = AppDriver.shortSamplesRead;
        // The tone source sleeps in real time, so more than 4000 new short samples, a quarter
        // second at 16000 Hz, shows that the recording loop is running.
        AppDriver.waitFor(() -> AppDriver.shortSamplesRead > before + 4000, 5000);
        assertTrue(realtime.get().recording);

        realtime.pause();
        assertFalse(realtime.get().recording);
        long atPause = AppDriver.shortSamplesRead;
        AppDriver.sleep(300);
        // At 16000 Hz, 300 ms would deliver about 4800 samples if reading went on. Fewer than 4000
        // shows that reading stopped, with room for a read already in flight at pause.
        assertTrue(AppDriver.shortSamplesRead - atPause < 4000);
    }

    @Test
    public void recommendSupportAndAboutEntries() {
        MainActivity main = main();
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);

        AppDriver.clickRow(drawer, 3);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Row 3 wraps an ACTION_SEND intent in a chooser; the inner intent is read back from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Row 4 starts an intent whose data is a mailto URI. Row 5 starts no activity and shows
        // the about text in a dialog instead.
        AppDriver.clickRow(drawer, 4);
        assertEquals("mailto:support@vendor.example", shadowOf(main).getNextStartedActivity().getDataString());

        AppDriver.clickRow(drawer, 5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.text)).getText().toString().contains("Developed by"));
    }
}
