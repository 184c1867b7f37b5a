/*
 * Holds the process-wide application singleton and the setup that runs once per process start. The
 * constructor stores the instance before any component runs. onCreate then initialises storage
 * paths, default settings, the effect list, consent, ads and analytics, and enqueues the temp-file
 * cleanup job under id 1000. The static recording-frequency helpers keep a probed sample rate in
 * preferences so the probe runs at most once. initFmod and closeFmod share a user count, so
 * callers must pair them and the native library is started and stopped only at the edges.
 */
package com.tallevel.voicechanger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.widget.Toast;

import com.tallevel.consent.ConsentManager;
import com.tallevel.consent.DialogType;
import com.tallevel.voicechanger.ads.AdPersonalization;
import com.tallevel.voicechanger.ads.BaseAdManager;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.services.DeleteTempFilesJobIntentService;
import com.tallevel.voicechanger.util.PreferenceHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.fmod.FMOD;
import org.greenrobot.eventbus.EventBus;

public class VoiceChangerApplication extends Application{
    //Recording frequency pref keys
    private static final String PREF_RECORDING_FREQUENCY = "recfr";

    //Singleton
    private static VoiceChangerApplication instance;

    /**
     * Stays null until onCreate runs; AnalyticsHelper checks for null before using it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Save recording frequency
     */
    public static void saveRecordingFrequency(Context context, int frequency){
        if (AppConfig.debugLogging){
            Log.v("VOICE_CHANGER", "VoiceChangerApplication -> Frequency saved: " + frequency + " Hz");
        }

        PreferenceHelper.setIntPref(context, PREF_RECORDING_FREQUENCY, frequency);
    }

    /**
     * Get supported recording frequency
     */
    public static int getRecordingFrequency(Context context){
        // -1 is the "never stored" marker, so any other stored value is returned as it is.
        int frequency = PreferenceHelper.getIntPref(context, PREF_RECORDING_FREQUENCY, -1);
        if (frequency != -1){
            if (AppConfig.debugLogging){
                Log.v("VOICE_CHANGER", "VoiceChangerApplication -> Frequency retrieved from preferences: " + frequency + " Hz");
            }
        }
        else{
            // Only the first call, or a call after the preference is cleared, probes the device;
            // the result is persisted so later launches skip the probe.
            frequency = RecordingCapabilities.findSupportedSampleRate();

            if (AppConfig.debugLogging){
                Log.v("VOICE_CHANGER", "VoiceChangerApplication -> Frequency retrieved from RecordingCapabilities.getRecordingFrequency(): " + frequency + " Hz");
            }

            saveRecordingFrequency(context, frequency);
        }

        return frequency;
    }

    /**
     * Android creates the Application object before any activity or service, so getInstance is
     * non-null once those components run.
     */
    public VoiceChangerApplication(){
        instance = this;
    }

    /**
     * Get application singleton instance
     */
    public static VoiceChangerApplication getInstance() {
        return instance;
    }

    /**
     * Get the event bus that announces app events, such as the install
     */
    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * Get Firebase Analytics instance
     */
    public FirebaseAnalytics getAnalytics(){
        return firebaseAnalytics;
    }

    /**
     * Open intent dialog to recommend the app
     */
    public void recommendApp(Activity activity){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_out_this_app));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out_this_app) + ": \"" + getString(R.string.app_name) + "\" " +
                "http://app.vendor.example");
        // createChooser makes the system show a picker even when the user has set a default
        // sharing app.
        activity.startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_this_app)));
    }

    /**
     * Open intent dialog to contact support
     */
    public void contactSupport(Context context){
        // Tries a mail app first, then a web contact page, and shows an error toast only when
        // neither can be started.
        try{
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("mailto:support@vendor.example"));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            context.startActivity(sendIntent);
        }
        catch(Exception e){
            try{
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/contact")));
            }
            catch(Exception e2){
                Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Init FMOD
     */
    private int fmodUsers = 0;
    public void initFmod(){
        // Post-increment test: the count goes 0 to 1 on the first call, which alone runs
        // FMOD.init; for example init, init, close, close gives exactly one init and one close.
        if (fmodUsers++ == 0) {
            if (AppConfig.debugLogging){
                Log.v("VOICE_CHANGER", "FMOD.init called");
            }

            FMOD.init(this);

        }
    }

    /**
     * Close FMOD
     */
    public void closeFmod(){
        // Each closeFmod must match an earlier initFmod; FMOD.close runs only when the last user
        // releases it and the count returns to 0.
        if (--fmodUsers == 0) {
            if (AppConfig.debugLogging){
                Log.v("VOICE_CHANGER", "FMOD.close called");
            }

            FMOD.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Paths are set first; StoragePaths.tempDir and frameJpgPath are later read by
        // AudioTranscoder.
        StoragePaths.initPaths(this);

        AppSettings.initDefaults(this);

        EffectList.init(this);

        // Consent
        ConsentManager.init(getApplicationContext(), DialogType.YES_ONLY,
                "http://studio.example/privacy",
                "pub-XXXXXXXXXXXXXXXX",
                getString(R.string.app_name));
        
        // Ads
        BaseAdManager.init(this, AdPersonalization.DISABLED, getString(R.string.ad_unit_interstitial_main));

        //Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Temp files job
        JobIntentService.enqueueWork(getApplicationContext(), DeleteTempFilesJobIntentService.class, 1000, new Intent());
    }
}
