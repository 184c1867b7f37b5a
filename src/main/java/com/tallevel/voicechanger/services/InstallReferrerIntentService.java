/*
 * Runs on IntentService's worker thread for each intent forwarded by
 * InstallReferrerBroadcastReceiver. A "referrer" string extra is saved through ReferrerStore and
 * an InstallEvent is posted on the application's event bus. The receiver's wake lock is then
 * released whether or not the extra was present.
 */
package com.tallevel.voicechanger.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.ReferrerStore;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.events.InstallEvent;
import com.tallevel.voicechanger.receivers.InstallReferrerBroadcastReceiver;



public class InstallReferrerIntentService extends IntentService {

    public InstallReferrerIntentService() {
        super("InstallReferrerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String referrerExtraString = intent.getStringExtra("referrer");
        if (referrerExtraString != null) {
            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "Install referrer: " + referrerExtraString);
            }

            ReferrerStore.saveReferrer(this, referrerExtraString);

            VoiceChangerApplication application = VoiceChangerApplication.getInstance();
            application.getEventBus().post(new InstallEvent());
        }
        // This must run on every path, or the wake lock taken by startWakefulService stays held.
        InstallReferrerBroadcastReceiver.completeWakefulIntent(intent);
    }
}
