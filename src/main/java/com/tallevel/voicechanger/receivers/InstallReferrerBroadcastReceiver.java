/*
 * Forwards each received broadcast, extras included, to InstallReferrerIntentService while holding
 * a wake lock, which that service releases once it has handled the intent.
 */
package com.tallevel.voicechanger.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.tallevel.voicechanger.services.InstallReferrerIntentService;

public class InstallReferrerBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), InstallReferrerIntentService.class.getName());
        // Reusing the incoming intent keeps its extras; only its target changes.
        intent.setComponent(service);

        startWakefulService(context, intent);

        setResultCode(Activity.RESULT_OK);
    }

}
