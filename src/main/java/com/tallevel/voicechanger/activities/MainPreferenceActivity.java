/*
 * Shows the app preferences from R.xml.preferences and fills the TTS language list asynchronously.
 * On start, if the list is shown and not yet loaded, a TextToWavFile is initialized. Its
 * onInitialized callback moves to the UI thread and starts an AsyncTask that gathers the available
 * locales in the background and then passes names and tag values to ttsLanguagePreference. onStop
 * cancels the task and shuts the loader down, so the next start loads again if the list was not
 * filled. The data-usage consent entry appears only when a yes/no consent dialog has been shown.
 */
package com.tallevel.voicechanger.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.tallevel.consent.ConsentManager;
import com.tallevel.consent.ConsentStatus;
import com.tallevel.consent.DialogType;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.TextToWavFile;
import com.tallevel.voicechanger.activities.base.BasePreferenceActivity;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.widgets.preferences.AsyncLoadListPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPreferenceActivity extends BasePreferenceActivity {

    protected AsyncLoadListPreference ttsLanguagePreference;
    /**
     * Kept as fields so that onStop can cancel work that is still running.
     */
    protected AsyncTask<Void,Void,Void> loadTask;
    /**
     * Read from an intent extra that defaults to true. When it is false, the preference is removed
     * and the loading never starts.
     */
    protected boolean showTtsLanguage;
    protected TextToWavFile ttsLanguageLoader;

    /**
     * Asks for consent again. Any answer other than UNKNOWN shows a notice that the change takes
     * effect after a restart, and returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener gdprClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ConsentManager.getInstance().showConsentDialog(MainPreferenceActivity.this, new ConsentManager.ConsentStatusCallback() {
                @Override
                public void onResult(ConsentStatus status) {
                    if (status != ConsentStatus.UNKNOWN) {
                        DialogHelper.createConfirmDialog(MainPreferenceActivity.this, null, R.string.gdpr_changes_after_restart).show();
                    }
                }
            });

            return true;
        }
    };

    protected void loadTtsLanguagePreference(){
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "MainPreferenceActivity -> loadTtsLanguagePreference");
        }

        // Each call creates a new loader, and any earlier one was already shut down in onStop.
        ttsLanguageLoader = new TextToWavFile();

        ttsLanguageLoader.init(this, null, new TextToWavFile.SynthesisListener() {
            @Override
            public void onStarted(final TextToWavFile loader) {
            }

            @Override
            public void onInitialized(final TextToWavFile loader, int status) {
                // AsyncTask must be created and executed on the UI thread, so the task is started
                // from runOnUiThread whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadTask = new AsyncTask<Void,Void,Void>(){
                            // Parallel lists: entry i of names is the display text for the tag at
                            // index i. Both lists are created in onPreExecute, which runs before
                            // doInBackground.
                            protected List<String> names;
                            protected List<String> values;

                            @Override
                            protected Void doInBackground(Void... voids) {
                                List<Locale> locales = loader.getAvailableLocales();

                                // The first entry is always the system-language choice with
                                // AppSettings' default tag, so two locales give three entries.
                                names.add(getString(R.string.use_system_language));
                                values.add(AppSettings.getDefaultTtsLang());

                                // isCancelled is checked on every step so that onStop's
                                // cancel(false) can end the loop early without interrupting the
                                // thread.
                                for (int i = 0; i < locales.size() && !isCancelled(); i++) {
                                    names.add(locales.get(i).getDisplayName());
                                    values.add(AppSettings.localeToTag(locales.get(i)));
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // AsyncTask skips onPostExecute for a cancelled task, so a partly
                                // built list is never loaded. The loader is shut down once its
                                // locales have been read.
                                ttsLanguagePreference.loadEntries(names.toArray(new String[names.size()]),
                                    values.toArray(new String[values.size()]));

                                loader.shutdown();
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                names = new ArrayList<>();
                                values = new ArrayList<>();
                            }
                        };

                        loadTask.execute();
                    }
                });
            }

            @Override
            public void onFinished(TextToWavFile loader, int status) {

            }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTtsLanguage = getIntent().getBooleanExtra("MainPreferenceActivity.extra.showTtsLanguage", true);

        setContentView(R.layout.activity_preferences);

        // Set actionbar toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportToolbar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        addPreferencesFromResource(R.xml.preferences);

        // Removed from the screen when hidden, but the field still holds the preference. onStart
        // checks showTtsLanguage first and never touches the hidden preference.
        ttsLanguagePreference = (AsyncLoadListPreference) findPreference("tts_lang");
        if (!showTtsLanguage) {
            getPreferenceScreen().removePreference(ttsLanguagePreference);
        }

        // The consent entry is kept only when the consent dialog was shown as a yes/no choice; in
        // every other case it is removed.
        if (ConsentManager.getInstance().isDialogShown() && ConsentManager.getInstance().getDialogType() == DialogType.YES_AND_NO) {
            findPreference("data_usage_consent").setOnPreferenceClickListener(gdprClickListener);
        } else {
            getPreferenceScreen().removePreference(findPreference("data_usage_consent"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "MainPreferenceActivity -> onStart");
        }

        super.onStart();

        // The isLoaded check avoids reloading after a stop/start cycle in which the list was
        // already filled.
        if (showTtsLanguage && !ttsLanguagePreference.isLoaded()) {
            loadTtsLanguagePreference();
        }
    }

    @Override
    protected void onStop() {
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "MainPreferenceActivity -> onStop");
        }

        // cancel(false) lets doInBackground finish its current step. Setting the field to null
        // means a later stop does not cancel the task again.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
            loadTask = null;
        }

        if (ttsLanguageLoader != null) {
            // Shuts down the current loader. onPostExecute also shuts the same loader down after a
            // successful load.
            ttsLanguageLoader.cancel();
            ttsLanguageLoader.shutdown();
        }

        super.onStop();
    }
}
