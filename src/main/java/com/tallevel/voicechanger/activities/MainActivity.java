/*
 * The launcher screen: a toolbar with the navigation drawer's toggle, the drawer's entries, the
 * list of effects and the record button. A recording goes to StoragePaths.recordWavPath; the rows
 * play, stop, seek and save it through FMODService, whose broadcasts drive the rows.
 */
package com.tallevel.voicechanger.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.tallevel.consent.ConsentManager;
import com.tallevel.consent.ConsentStatus;
import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.AboutDialog;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.AudioTranscoder;
import com.tallevel.voicechanger.ChangelogRepository;
import com.tallevel.voicechanger.EffectItem;
import com.tallevel.voicechanger.EffectList;
import com.tallevel.voicechanger.EffectsAdapter;
import com.tallevel.voicechanger.NavAdapter;
import com.tallevel.voicechanger.NavItem;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.TextToWavFile;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.VoiceToonerPromo;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.dialogs.effects.UnlockEffectsDialog;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.services.FMODService;
import com.tallevel.voicechanger.util.AppRater;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.FileUtils;
import com.tallevel.voicechanger.util.RingtoneHelper;
import com.tallevel.voicechanger.util.VersionManager;
import com.tallevel.voicechanger.util.WavWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Only one row is tied to FMODService at a time. startEffect makes it currentEffect, fmodReceiver
 * moves its bar and state, and when a save ends the receiver hands saveTitle to onMp3Rendered,
 * which acts on saveAction.
 */
public class MainActivity extends BaseActivity {

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected ListView drawerList;
    protected ListView effectsList;
    protected EffectsAdapter effectsAdapter;
    protected Button recordButton;
    /**
     * Built in onCreate and fed grant results in onRequestPermissionsResult; withPermission and
     * withRecordPermission send their requests through it.
     */
    protected PermissionRequester permissionRequester;

    /** What the more button does with the MP3 that saving renders */
    protected static final int SAVE = 0, VIDEO = 1, RINGTONE = 2;
    /**
     * Tags the image picker started for a video, so onActivityResult can ignore any other result.
     */
    protected static final int IMAGE_REQUEST_CODE = 300;

    /** The row that FMODService is playing or saving, the title of a save in progress and its action */
    protected EffectItem currentEffect;
    /**
     * Null while playing. The receiver clears it after handing it on, so a later stop status
     * doesn't save the same file twice.
     */
    protected String saveTitle;
    protected int saveAction = SAVE;
    /**
     * Kept past onMp3Rendered because the video is only made later, in onActivityResult, after the
     * image picker returns.
     */
    protected String videoTitle;

    /**
     * Written on the UI thread and polled by recordThread's loop; volatile so the loop sees the
     * stop.
     */
    protected volatile boolean recording;
    /**
     * Joined by stopRecording, so the WAV header is rewritten before the button resets.
     */
    protected Thread recordThread;

    /**
     * Registered in onCreate for the three FMODService actions and unregistered in onDestroy.
     */
    protected BroadcastReceiver fmodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No row has been started yet, so there is nothing to update.
            if (currentEffect == null) return;
            switch (intent.getAction()) {
                case "broadcast.FMODService.getSoundLength":
                    currentEffect.activate();
                    // The length activates the row and sets its bar's maximum; a missing extra
                    // reads as 0.
                    currentEffect.setMaxValue(intent.getIntExtra("extra.FMOD.Service.soundLength", 0));
                    break;
                case "broadcast.FMODService.getPlayPosition":
                    currentEffect.setCurrentValue(intent.getIntExtra("extra.FMODService.position", 0));
                    break;
                case "broadcast.FMODService.getStatus":
                    // Only status 0 is handled. Any other status returns here, before the row is
                    // refreshed.
                    if (intent.getIntExtra("extra.FMODService.status", 0) != 0) return;
                    currentEffect.deactivate();
                    // A non-null title means the run that just ended was a save, so its MP3 is
                    // handed on. Clearing the title keeps a later status 0 from handling the same
                    // save again.
                    if (saveTitle != null) {
                        onMp3Rendered(saveTitle);
                        saveTitle = null;
                    }
                    break;
            }
            // Reached after the length, position and status-0 cases, so the row's changes show at
            // once.
            DialogHelper.refreshListItem(effectsList, currentEffect);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The toggle draws the drawer icon in the toolbar. syncState, called after the listener is
        // added, makes the icon match the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        drawerList = (ListView) findViewById(R.id.drawerListView);
        // Each item's title resource is also its key in the click switch below.
        drawerList.setAdapter(new NavAdapter(this, new ArrayList<>(Arrays.asList(
                new NavItem(R.string.settings, R.drawable.nav_settings),
                new NavItem(R.string.saved_recordings, R.drawable.nav_saved_recordings),
                new NavItem(R.string.realtime_voice, R.drawable.nav_realtime),
                new NavItem(R.string.recommend_this_app, R.drawable.nav_recommend, true),
                new NavItem(R.string.contact_support, R.drawable.nav_support),
                new NavItem(R.string.about, R.drawable.nav_about)))));
        // Dispatches on the item's title resource rather than its position, so the list order can
        // change without touching this switch.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before any action, including those that still wait for a
                // permission.
                drawerLayout.closeDrawers();
                switch (((NavItem) parent.getItemAtPosition(position)).getTitleRes()) {
                    case R.string.settings:
                        startActivity(new Intent(MainActivity.this, MainPreferenceActivity.class));
                        break;
                    case R.string.saved_recordings:
                        // The saved recordings screen starts only once storage permission is
                        // granted.
                        withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_needed, new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, SavedRecordingsPreferenceActivity.class));
                            }
                        });
                        break;
                    case R.string.realtime_voice:
                        // The realtime screen needs the microphone, so it goes through the record
                        // permission first.
                        withRecordPermission(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MainActivity.this, RealtimeActivity.class));
                            }
                        });
                        break;
                    case R.string.recommend_this_app:
                        ((VoiceChangerApplication) getApplication()).recommendApp(MainActivity.this);
                        break;
                    case R.string.contact_support:
                        ((VoiceChangerApplication) getApplication()).contactSupport(MainActivity.this);
                        break;
                    case R.string.about:
                        AboutDialog.showAboutDialog(MainActivity.this);
                        break;
                }
            }
        });

        // This order is the on-screen order of the effect rows: ten here, plus three more below
        // unless AppConfig.kidsEdition is set.
        ArrayList<EffectItem> effects = new ArrayList<>(Arrays.asList(
                new EffectItem(R.string.effect_duck, R.drawable.icon_duck, 1900, false),
                new EffectItem(R.string.effect_et, R.drawable.icon_et, 2400, false),
                new EffectItem(R.string.effect_deep_voice, R.drawable.icon_deep_voice, 300, false),
                new EffectItem(R.string.effect_zombie, R.drawable.icon_zombie, 1600, false),
                new EffectItem(R.string.effect_underwater, R.drawable.icon_underwater, 1800, false),
                new EffectItem(R.string.effect_singing_chipmunks, R.drawable.icon_singing_chipmunks, 2000, false),
                new EffectItem(R.string.effect_intergalactic, R.drawable.icon_intergalactic, 3300, false),
                new EffectItem(R.string.effect_dragon, R.drawable.icon_dragon, 1200, false),
                new EffectItem(R.string.effect_fly, R.drawable.icon_fly, 2800, false),
                new EffectItem(R.string.effect_ghost, R.drawable.icon_ghost, 3200, false)));
        if (!AppConfig.kidsEdition) {
            effects.addAll(Arrays.asList(
                    new EffectItem(R.string.effect_jigsaw, R.drawable.icon_jigsaw, 700, false),
                    new EffectItem(R.string.effect_poltergeist, R.drawable.icon_poltergeist, 2100, false),
                    new EffectItem(R.string.effect_ghostface, R.drawable.icon_ghostface, 1400, false)));
        }
        // One EffectItem.empty() row goes last, and only when EffectList.getEffects returns a
        // non-empty list.
        if (!EffectList.getEffects(this).isEmpty()) {
            effects.add(EffectItem.empty());
        }
        effectsAdapter = new EffectsAdapter(this, effects);
        effectsList = (ListView) findViewById(R.id.effectsListView);
        effectsList.setAdapter(effectsAdapter);

        // Playing passes a null title, which tells startEffect and the receiver that this run is
        // not a save.
        effectsAdapter.setPlayListener(new EffectsAdapter.EffectActionListener() {
            @Override
            public void onAction(EffectItem effectItem) {
                startEffect("action.FMODService.play", effectItem, null);
            }
        });
        // Stops the engine and resets the row right away rather than waiting for a status
        // broadcast.
        effectsAdapter.setStopListener(new EffectsAdapter.EffectActionListener() {
            @Override
            public void onAction(EffectItem effectItem) {
                startService(new Intent(MainActivity.this, FMODService.class).setAction("action.FMODService.stop"));
                effectItem.deactivate();
                DialogHelper.refreshListItem(effectsList, effectItem);
            }
        });
        // Sends the value the row now holds as the new play position.
        effectsAdapter.setSeekListener(new EffectsAdapter.EffectSeekListener() {
            @Override
            public void onSeek(EffectItem effectItem) {
                startService(new Intent(MainActivity.this, FMODService.class).setAction("action.FMODService.setPlayPosition")
                        .putExtra("extra.FMODService.position", effectItem.getCurrentValue()));
            }
        });
        effectsAdapter.setMoreListener(new EffectsAdapter.EffectActionListener() {
            @Override
            public void onAction(final EffectItem effectItem) {
                // The items' indexes 0, 1 and 2 must keep matching SAVE, VIDEO and RINGTONE,
                // because the clicked index is stored as saveAction.
                new AlertDialog.Builder(MainActivity.this)
                        .setItems(new CharSequence[]{getString(R.string.save), getString(R.string.make_video), getString(R.string.set_as_ringtone)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_needed, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stored before the save starts; onMp3Rendered reads it
                                        // once the receiver sees the save end.
                                        saveAction = which;
                                        // Video and ringtone skip the prompt and use the effect's
                                        // name as the title.
                                        if (which != SAVE) {
                                            startEffect("action.FMODService.saveAsAudio", effectItem, getString(effectItem.getGroupId()));
                                            return;
                                        }
                                        // A plain save lets the user edit the title, starting from
                                        // the effect's name. The save starts only once text is
                                        // entered.
                                        DialogHelper.createPromptDialog(MainActivity.this, R.string.save, getString(effectItem.getGroupId()), null, new DialogHelper.PromptResultListener() {
                                            @Override
                                            public void onTextEntered(String text) {
                                                startEffect("action.FMODService.saveAsAudio", effectItem, text);
                                            }
                                        }).show();
                                    }
                                });
                            }
                        }).show();
            }
        });

        effectsAdapter.setMoreEffectsListener(new Runnable() {
            @Override
            public void run() {
                new UnlockEffectsDialog().show(getSupportFragmentManager(), "unlockEffects");
            }
        });

        recordButton = (Button) findViewById(R.id.recordButton);
        permissionRequester = new PermissionRequester(effectsList, R.string.settings);

        IntentFilter filter = new IntentFilter("broadcast.FMODService.getSoundLength");
        filter.addAction("broadcast.FMODService.getPlayPosition");
        filter.addAction("broadcast.FMODService.getStatus");
        // Registered with the local broadcast manager, so only senders in this process reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(fmodReceiver, filter);

        VoiceToonerPromo.configure(this, AppConfig.adsEnabled);
        // Skipped when the activity is recreated with saved state, so a rotation neither asks for
        // consent nor shows the start dialogs again.
        if (savedInstanceState == null) {
            ConsentManager.getInstance().requestConsent(this, new ConsentManager.ConsentRequestCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(ConsentStatus result) {
                    // The start dialogs follow whatever the consent result is.
                    showStartDialogs();
                }

                @Override
                public void onFinish() {
                }

                @Override
                public boolean shouldShowDialog() {
                    return true;
                }
            });
        }
    }

    /**
     * After consent, in turn: what's new after an upgrade, else the rate dialog, else the promo
     */
    protected void showStartDialogs() {
        // Both calls run on every pass, even when a dialog below ends it early.
        AppRater.recordLaunch(this);
        VoiceToonerPromo.decrementCounter(this);
        // On a first run the changelog is passed as null. When this returns true, nothing else is
        // shown on this launch.
        if (VersionManager.checkAndShowWhatsNew(this, VersionManager.isFirstRun(this) ? null : new ChangelogRepository(), null)) {
            return;
        }
        // At most one of the two shows, and the rate dialog wins when both are due.
        if (AppRater.shouldShowRateDialog(this)) {
            AppRater.showRateDialog(this, null);
        } else if (VoiceToonerPromo.shouldShowPromo(this)) {
            VoiceToonerPromo.showPromo(this);
        }
    }

    /**
     * Plays (title null) or saves the recording with the row's effect
     */
    protected void startEffect(String action, EffectItem effectItem, String title) {
        // Resets the previously active row when another one starts, so only one row shows as
        // playing.
        if (currentEffect != null && currentEffect != effectItem) {
            currentEffect.deactivate();
            DialogHelper.refreshListItem(effectsList, currentEffect);
        }
        currentEffect = effectItem;
        // Null for playing; the receiver takes a non-null value to mean a save has ended.
        saveTitle = title;
        startService(new Intent(this, FMODService.class).setAction(action)
                .putExtra("extra.FMODService.effect", effectItem.getExtraValue())
                .putExtra("extra.FMODService.mp3Title", title));
    }

    /**
     * Does what was chosen with the MP3 that FMODService rendered
     */
    protected void onMp3Rendered(String title) {
        videoTitle = title;
        switch (saveAction) {
            case SAVE:
                saveMp3(title);
                break;
            case VIDEO:
                startActivityForResult(new Intent(this, ImagePickerActivity.class), IMAGE_REQUEST_CODE);
                break;
            case RINGTONE:
                RingtoneHelper.saveRingtone(this, RingtoneManager.TYPE_RINGTONE, StoragePaths.voiceMp3Path,
                        savedName(title, ".mp3"), false, title, getString(R.string.app_name),
                        new RingtoneHelper.RingtoneSaveCallback() {
                            @Override
                            public void onResult(int result) {
                                // The callback's result picks the toast: 0 means set, 1 means
                                // saved without the right to set it, and anything else is an
                                // error.
                                Toast.makeText(MainActivity.this, result == 0 ? R.string.ringtone_set
                                        : result == 1 ? R.string.ringtone_saved_no_rights : R.string.error, Toast.LENGTH_LONG).show();
                            }
                        });
                break;
        }
    }

    /**
     * A saved file's name, which StoragePaths.fileNamePattern matches for MP3s
     */
    protected static String savedName(String title, String extension) {
        // Each run of characters that are neither letters nor digits becomes one dash. For
        // example, title "My Duck!" with ".mp3" gives "voice-changer-My-Duck-.mp3".
        return "voice-changer-" + title.replaceAll("[^\\p{L}\\p{N}]+", "-") + extension;
    }

    /**
     * Makes a video of the chosen frame and the rendered MP3, then shows it
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a cancelled pick, ends here.
        if (requestCode != IMAGE_REQUEST_CODE || resultCode != RESULT_OK) return;

        // Named from videoTitle, which onMp3Rendered stored; FileUtils.uniqueFile picks the final
        // path in videoDir.
        final File video = FileUtils.uniqueFile(new File(StoragePaths.videoDir, savedName(videoTitle, ".mp4")));
        final ProgressDialog progressDialog = DialogHelper.createProgressDialog(this, null, getString(R.string.loading) + "...", true);
        progressDialog.show();
        // Encoding runs off the UI thread. The progress dialog stays up until onPostExecute
        // dismisses it on the UI thread, on success or failure alike.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Creates videoDir if needed, since the video is written there.
                video.getParentFile().mkdirs();
                try {
                    AudioTranscoder.create().createVideo(MainActivity.this, StoragePaths.voiceMp3Path, StoragePaths.voiceMp3Path, video.getPath(), 44100);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                progressDialog.dismiss();
                if (success) {
                    // VideoActivity receives the path of the finished file.
                    startActivity(new Intent(MainActivity.this, VideoActivity.class).putExtra("extra.VideoActivity.VideoPath", video.getPath()));
                } else {
                    Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Speaks a typed text, in the language chosen in settings, into the recording
     */
    public void onTextToSpeechClick(View view) {
        // The prompt caps the input at TextToWavFile.getMaxInputLength().
        DialogHelper.createPromptDialog(this, R.string.text_to_speech, null, TextToWavFile.getMaxInputLength(), new DialogHelper.PromptResultListener() {
            @Override
            public void onTextEntered(final String text) {
                new TextToWavFile().init(MainActivity.this, AppSettings.getTtsLocale(MainActivity.this), new TextToWavFile.SynthesisListener() {
                    @Override
                    public void onInitialized(TextToWavFile instance, int result) {
                        // Synthesis writes to tmpWavPath, not to the recording, so a failed run
                        // leaves the previous recording in place.
                        if (result == TextToWavFile.SPEEKING_INIT_RESULT_READY) {
                            instance.synthesize(text, StoragePaths.tmpWavPath);
                        } else {
                            // A failed init is routed to onFinished, so shutdown and the error
                            // toast happen in one place.
                            onFinished(instance, TextToWavFile.SPEEKING_RESULT_ERROR);
                        }
                    }

                    @Override
                    public void onStarted(TextToWavFile instance) {
                    }

                    @Override
                    public void onFinished(TextToWavFile instance, final int result) {
                        // Each TextToWavFile is shut down when it finishes, on success or failure.
                        instance.shutdown();
                        // runOnUiThread puts the file swap and the toast on the UI thread,
                        // whatever thread calls onFinished.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == TextToWavFile.SPEEKING_RESULT_SUCCESS) {
                                    // The engine is stopped first, as in startRecording, so the
                                    // next play loads the new file.
                                    stopService(new Intent(MainActivity.this, FMODService.class));
                                    new File(StoragePaths.tmpWavPath).renameTo(new File(StoragePaths.recordWavPath));
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        }).show();
    }

    /**
     * Copies the MP3 that FMODService rendered into the downloads folder
     */
    protected void saveMp3(String title) {
        // The source is the MP3 that a save rendered into voiceMp3Path.
        File mp3 = new File(StoragePaths.voiceMp3Path);
        File saved = FileUtils.uniqueFile(new File(AppSettings.getDownloadsDir(this),
                savedName(title, ".mp3")));
        // A missing MP3 and a failed copy both end in the error toast. On success, the toast names
        // the file actually written, which uniqueFile chose.
        if (mp3.exists() && FileUtils.copyFile(this, mp3, saved)) {
            Toast.makeText(this, getString(R.string.saved_as, saved.getName()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    public void onRecordClick(View view) {
        // A second click stops the recording. Stopping needs no permission, so it skips the
        // request.
        if (recording) {
            stopRecording();
            return;
        }
        withRecordPermission(new Runnable() {
            @Override
            public void run() {
                startRecording();
            }
        });
    }

    protected void withRecordPermission(Runnable onGranted) {
        withPermission(Manifest.permission.RECORD_AUDIO, R.string.record_audio_needed, onGranted);
    }

    /**
     * Builds a request from the permission, its message and onGranted, then leaves the asking to
     * PermissionRequester, which this activity feeds grant results in onRequestPermissionsResult.
     */
    protected void withPermission(String permission, int messageRes, Runnable onGranted) {
        PermissionRequester.PermissionRequest request = new PermissionRequester.PermissionRequest(permission);
        request.setMessage(getString(messageRes));
        request.setOnGranted(onGranted);
        permissionRequester.request(this, request);
    }

    /**
     * Records the microphone, mono and 16-bit, into recordWavPath. The engine is stopped so that
     * the next play loads the new recording.
     */
    protected void startRecording() {
        stopService(new Intent(this, FMODService.class));
        // The playing row is reset and the whole list redrawn, since the recording it played is
        // about to be replaced.
        if (currentEffect != null) {
            currentEffect.deactivate();
            effectsAdapter.notifyDataSetChanged();
        }
        final int sampleRate = VoiceChangerApplication.getRecordingFrequency(this);
        // The buffer is the smallest AudioRecord accepts for this rate in mono 16-bit, and each
        // read below fills at most that many bytes.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final File wav = new File(StoragePaths.recordWavPath);
        // Creates the folder of recordWavPath if missing, before the thread opens the file.
        wav.getParentFile().mkdirs();

        // Set before the thread starts, so its loop doesn't end at once.
        recording = true;
        recordButton.setText(R.string.stop_recording);
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                int dataLength = 0;
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
                    // Writes a header with data length 0 first; it is rewritten with the real
                    // length once recording stops.
                    WavWriter.writeWavHeader(out, (short) 1, sampleRate, WavWriter.fmtChunkSize, WavWriter.bitsPerSample, 0);
                    // Each pass blocks in read until audio arrives. The flag is checked only
                    // between reads, so stopping can take up to one buffer.
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // Only positive counts are written, so error codes and empty reads are
                        // skipped. dataLength counts bytes: for example, 2 s at 44100 Hz mono
                        // 16-bit gives 176400.
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            dataLength += read;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The recorder is stopped and released on this thread after the loop, even if
                // writing failed.
                audioRecord.stop();
                audioRecord.release();

                // The header is written again with the data length now known
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                // Mode rw opens the file without truncating it, and the write at offset 0 replaces
                // only the placeholder header. This relies on both headers having the same size,
                // since they differ only in the data length.
                try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
                    WavWriter.writeWavHeader(new DataOutputStream(header), (short) 1, sampleRate, WavWriter.fmtChunkSize, WavWriter.bitsPerSample, dataLength);
                    file.write(header.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        recordThread.start();
    }

    protected void stopRecording() {
        // Ends the record loop; the thread then finishes the WAV.
        recording = false;
        try {
            // Blocks the UI thread until the header is rewritten, so the file is complete before
            // the button offers recording again.
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        recordButton.setText(R.string.record);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Stops an active recording so its thread releases the microphone and finishes the file
        // before the activity goes.
        if (recording) {
            stopRecording();
        }
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fmodReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the toolbar's home click to open or close the drawer; any other item
        // goes to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
