/*
 * Receives the cleanup alarm's broadcast and hands the work to DeleteTempFilesJobIntentService,
 * which runs it on a background thread.
 */
package com.tallevel.voicechanger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.tallevel.voicechanger.services.DeleteTempFilesJobIntentService;

/**
 * Enqueues DeleteTempFilesJobIntentService to delete old temporary files
 */
public class DeleteTempFilesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The job id 1000 has to stay the same on every call for this service, because
        // JobIntentService needs one fixed id per service class; the received intent is passed on
        // as the work item.
        JobIntentService.enqueueWork(context, DeleteTempFilesJobIntentService.class, 1000, intent);
    }
}
