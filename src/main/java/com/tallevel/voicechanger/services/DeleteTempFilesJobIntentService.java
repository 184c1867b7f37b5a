/*
 * Removes stale temporary recordings on a background job and schedules the alarm that triggers it.
 * scheduleNextCleanup sets a wake-up alarm 12 minutes ahead whose broadcast reaches
 * DeleteTempFilesReceiver, which enqueues this service. onHandleWork then deletes files that match
 * StoragePaths.fileNamePattern and were last modified more than 720000 ms ago: first in the old
 * temp folder, which is removed once it is empty, then in the current temp folder.
 */
package com.tallevel.voicechanger.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.text.format.DateFormat;
import android.util.Log;

import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.receivers.DeleteTempFilesReceiver;
import com.tallevel.voicechanger.util.FileUtils;

import java.io.File;
import java.util.Calendar;

public class DeleteTempFilesJobIntentService extends JobIntentService {

    /**
     * The NewApi lint warning is suppressed because setExact is only reached behind the KITKAT
     * version check below.
     */
    @SuppressLint("NewApi")
    public static void scheduleNextCleanup(Context context) {
        Calendar calendar = Calendar.getInstance();
        // 720000 ms is 12 minutes, the same age limit the deletion code uses, so a file written
        // just before scheduling is old enough by the time the alarm fires.
        calendar.add(Calendar.MILLISECOND, 720000);
        Intent intent = new Intent(context, DeleteTempFilesReceiver.class);
        // Categories take part in Intent equality, so the trigger-time category makes each call's
        // PendingIntent distinct; FLAG_CANCEL_CURRENT therefore replaces only an intent scheduled
        // for the same millisecond, and earlier alarms stay armed.
        intent.addCategory("unique:" + calendar.getTimeInMillis());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From KITKAT on, plain set() may be deferred by the system, so setExact keeps the trigger
        // time; older versions fire set() alarms at the given time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        if (AppConfig.debugLogging) {
            String sDate = DateFormat.getDateFormat(context).format(calendar.getTime());
            Log.v("VOICE_CHANGER", "DeleteTempFiles -> Schedule DeleteTempFilesJobIntentService execution: " + sDate + String.format(" %02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        }
    }

    private void deleteOldFilesAndFolder(Context context) {
        // Without write permission on external storage nothing is deleted and the old folder
        // stays; the method returns silently.
        if (!PermissionRequester.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        File dir = new File(StoragePaths.oldTempDir);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory, so the
            // loop is skipped in that case.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().matches(StoragePaths.fileNamePattern)) {
                        // Age is measured from the last modification: a file touched 10 minutes
                        // ago (600000 ms) is kept, while one touched 13 minutes ago (780000 ms) is
                        // deleted.
                        if (System.currentTimeMillis() - file.lastModified() > 720000L) {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "DeleteTempFiles -> Deleting old file: " + file.getName());
                            }
                            file.delete();
                        }
                    }
                }
                // Files that do not match the name pattern are never deleted here, so their
                // presence keeps the old folder from being removed.
                if (FileUtils.isEmptyDirectory(dir)) {
                    if (AppConfig.debugLogging) {
                        Log.v("VOICE_CHANGER", "DeleteTempFiles -> Deleting old temp folder: " + dir.getName());
                    }
                    dir.delete();
                }
            }
        }
    }

    private void deleteTempFiles() {
        // No permission check happens here, unlike for the old folder; a missing temp folder gives
        // a null listing and nothing is done.
        File[] files = new File(StoragePaths.tempDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().matches(StoragePaths.fileNamePattern)) {
                    if (AppConfig.debugLogging) {
                        Log.v("VOICE_CHANGER", "DeleteTempFiles -> Checking: " + file.getName() + " (" + (System.currentTimeMillis() - file.lastModified()) + " ms)");
                    }
                    if (System.currentTimeMillis() - file.lastModified() > 720000L) {
                        if (AppConfig.debugLogging) {
                            Log.v("VOICE_CHANGER", "DeleteTempFiles -> Deleting temp file: " + file.getName());
                        }
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Runs on the JobIntentService worker thread, once for each intent the receiver enqueues.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "DeleteTempFiles -> onHandleWork start");
        }
        // Both steps share one try block, so an exception while cleaning the old folder skips
        // cleaning the current temp folder for this run.
        try{
            deleteOldFilesAndFolder(getApplicationContext());
            deleteTempFiles();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "DeleteTempFiles -> onHandleWork finish");
        }
    }
}
