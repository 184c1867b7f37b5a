/*
 * Cleans up files whose names match StoragePaths.fileNamePattern in two temp directories. Each
 * start scans on a background thread. In both directories, files older than a day are deleted. The
 * old directory is cleaned only with external-storage write permission and is removed once empty,
 * and files in the current directory between ten minutes and a day old are returned. Each returned
 * file gets a FileAccessObserver, kept in observers by absolute path. A file accessed within a
 * minute is kept and schedule books another run ten minutes later; an untouched one is deleted
 * after the minute, and the service stops itself once observers is empty.
 */
package com.tallevel.voicechanger.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.util.FileUtils;
import com.tallevel.voicechanger.receivers.DeleteTempFilesReceiver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class DeleteTempFilesService extends Service {

    /**
     * Sets a wake-up alarm ten minutes from now that broadcasts to DeleteTempFilesReceiver; the
     * observers call it whenever a watched file is accessed.
     */
    @SuppressLint("NewApi")
    public static void schedule(Context context) {
        // 1000 * 60 * 10 = 600,000 ms, i.e. ten minutes, small enough for the int cast below.
        long TIMEOUT = 1000 * 60 * 10;

        Calendar date = Calendar.getInstance();
        date.add(Calendar.MILLISECOND, (int)TIMEOUT);

        Intent intent = new Intent(context, DeleteTempFilesReceiver.class);
        // Categories take part in intent matching, so a category built from the target time gives
        // each call its own PendingIntent; FLAG_CANCEL_CURRENT therefore only replaces an alarm
        // set for the exact same millisecond, and earlier alarms stay pending.
        intent.addCategory("unique:" + date.getTimeInMillis());
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set may defer or batch the alarm, so setExact is used to fire at the
        // computed time; RTC_WAKEUP wakes the device if it is asleep.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            am.setExact(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pIntent);
        }
        else {
            am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pIntent);
        }

        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "Schedule DeleteTempFilesService execution: " +
                    android.text.format.DateFormat.getDateFormat(context).format(date.getTime())
                    + String.format(" %02d:%02d:%02d",
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE),
                    date.get(Calendar.SECOND)
            ));
        }
    }

    /**
     * Active watchers keyed by absolute file path; the key check in onPostExecute stops a repeated
     * start from watching the same file twice, and onStopped removes the entry.
     */
    protected HashMap<String, FileAccessObserver> observers = new HashMap<String, FileAccessObserver>();

    /**
     * Last intent passed to onStartCommand, released in onDestroy so the wake lock held for a
     * wakeful start is let go; it is null when the system restarts the sticky service without an
     * intent.
     */
    protected Intent startIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "DeleteTempFilesService -> onDestroy. File observers = " + observers.size());
        }

        // Iterate over a copy: stopping an observer removes it from the map
        Iterator<String> i = new ArrayList<String>(observers.keySet()).iterator();
        while (i.hasNext()) {
            String cacheFileName = i.next();
            FileAccessObserver observer = observers.get(cacheFileName);
            // stopWatching here also runs onStopped, which removes the entry and may call stopSelf
            // again while the service is already being destroyed.
            observer.stopWatching();
            observers.remove(cacheFileName);

            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "Stopped and removed: " + cacheFileName);
            }
        }

        if (startIntent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(startIntent);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (AppConfig.debugLogging) {
            Log.v("VOICE_CHANGER", "DeleteTempFilesService -> onStartCommand");
        }

        startIntent = intent;

        (new AsyncTask<Void, Void, File[]>() {

            @Override
            protected File[] doInBackground(Void... params) {
                // The old directory is only touched when write access to external storage is
                // granted; without it that cleanup is skipped on this run.
                if (PermissionRequester.isPermissionGranted(DeleteTempFilesService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    File externalStorageCacheDir = new File(StoragePaths.oldTempDir);
                    if (externalStorageCacheDir.exists() && externalStorageCacheDir.isDirectory()) {
                        File[] files = externalStorageCacheDir.listFiles();
                        if (null != files) {
                            for (File file:files) {
                                if (file.isFile() && file.getName().matches(StoragePaths.fileNamePattern)) {
                                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a file
                                    // modified 25 hours ago is deleted, one modified 23 hours ago
                                    // is left.
                                    if (((Calendar.getInstance().getTimeInMillis() - file.lastModified()) > (1000 * 60 * 60 * 24))) {
                                        file.delete();
                                    }
                                }
                            }
                            // Removes the old directory once FileUtils reports nothing left in it.
                            if (FileUtils.isEmptyDirectory(externalStorageCacheDir)) {
                                externalStorageCacheDir.delete();
                            }
                        }
                    }
                }

                // Keep files older than 10 minutes for watching; delete those older than a day
                File cacheFileDir = new File(StoragePaths.tempDir);
                // The filter deletes as a side effect while selecting, so listFiles returns only
                // the files to watch.
                File[] files = cacheFileDir.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        boolean result = false;
                        if (file.isFile() && file.getName().matches(StoragePaths.fileNamePattern)) {
                            if (AppConfig.debugLogging) {
                                Log.v("VOICE_CHANGER", "Checking: " + file.getName() + " (" + (Calendar.getInstance().getTimeInMillis() - file.lastModified()) + " ms)");
                            }

                            // Example: a file last modified 30 minutes ago passes this test but
                            // not the one-day test, so it is accepted; one modified 5 minutes ago
                            // is skipped and left for a later run.
                            if ((Calendar.getInstance().getTimeInMillis() - file.lastModified()) > (1000 * 60 * 10)) {
                                if ((Calendar.getInstance().getTimeInMillis() - file.lastModified()) > (1000 * 60 * 60 * 24)) {
                                    if (AppConfig.debugLogging) {
                                        Log.v("VOICE_CHANGER", "Deleting old file: " + file.getAbsolutePath());
                                    }
                                    file.delete();
                                }
                                else {
                                    result = true;
                                }
                            }
                        }
                        return result;
                    }
                });

                // Empty if the cache directory is missing or unreadable.
                return files != null ? files : new File[0];
            }

            @Override
            protected void onPostExecute(File[] files)
            {
                // With nothing new to watch and no observer still running, the service ends
                // immediately; if observers remain, the loop below does nothing and those
                // observers keep the service alive.
                if (null == files || files.length == 0) {
                    if (observers.size() == 0) {
                        if (AppConfig.debugLogging) {
                            Log.v("VOICE_CHANGER", "No files to watch for -> Stop service");
                        }
                        stopSelf();
                        return;
                    }
                }

                for (File file:files) {
                    final String cacheFileName = file.getAbsolutePath();
                    // Paths already watched from an earlier start are skipped so each file has at
                    // most one observer.
                    if (!observers.containsKey(cacheFileName)) {
                        FileAccessObserver observer = new FileAccessObserver(cacheFileName) {
                            @Override
                            protected void onAccessed() {
                                super.onAccessed();
                                // An access means the file is still in use, so the file is kept
                                // and another cleanup run is booked ten minutes ahead.
                                DeleteTempFilesService.schedule(DeleteTempFilesService.this);
                            }

                            @Override
                            public void onStopped() {
                                super.onStopped();
                                // Each observer removes its own entry when it stops, whether by
                                // timeout deletion, access or onDestroy; the last one to stop ends
                                // the service.
                                observers.remove(cacheFileName);

                                if (observers.size() == 0) {
                                    if (AppConfig.debugLogging) {
                                        Log.v("VOICE_CHANGER", "No more files to observe -> Stop service");
                                    }
                                    stopSelf();
                                }
                            }
                        };

                        observers.put(cacheFileName, observer);
                        // The observer is constructed here on the main thread, so its Handler and
                        // the one-minute timeout run on the main looper.
                        observer.startWatching();
                    }
                }
            }

        }).execute();

        // START_STICKY asks the system to recreate the service if its process is killed, in which
        // case onStartCommand can get a null intent.
        return START_STICKY;
    }

    /**
     * Watches a single file for ACCESS events for one minute. The first access runs onAccessed and
     * stops watching; if the minute passes with no access, the file is deleted on a background
     * thread and watching stops. Either way onStopped runs once, and subclasses override it to
     * react.
     */
    static class FileAccessObserver extends FileObserver {

        protected String path;
        protected String fileName;
        protected Handler handler;
        /**
         * Set on the first counted event so later events, which may arrive before stopWatching
         * takes effect, do not post the callbacks again.
         */
        protected boolean accessed;

        /**
         * startWatching posts this to fire after 60,000 ms; stopWatching removes it again, so an
         * access or a stop cancels the deletion.
         */
        protected Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (AppConfig.debugLogging) {
                            Log.v("VOICE_CHANGER", "Deleting file: " + fileName);
                        }
                        new File(path).delete();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Stopping after the delete ends the watch and triggers onStopped on the
                        // main thread.
                        stopWatching();
                    }
                };
                t.execute();
            }
        };

        /**
         * path must name the watched file; the Handler binds to the constructing thread's Looper,
         * so this must be created on a thread that has one.
         */
        public FileAccessObserver(String path) {
            super(path, FileObserver.ACCESS);
            handler = new Handler();
            this.path = path;
            // Keeps only the part after the last slash for log messages, e.g.
            // "/data/tmp/rec_1.wav" gives "rec_1.wav"; a path without a slash is used whole.
            fileName = (path.indexOf("/") != -1) ? path.substring(path.lastIndexOf("/") + 1) : path;
            accessed = false;
        }

        protected void onAccessed() {

        }

        protected void onStopped() {

        }

        @Override
        public void onEvent(int event, String file) {
            // 32768 is inotify's IN_IGNORED, sent when the watch is removed
            if (!accessed && (event != 32768)) {
                accessed = true;

                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "File access registered (" + event + "): " + fileName);
                }

                // onEvent runs on the FileObserver's own thread. Posting moves the callbacks to
                // the handler's thread, unless stopWatching has cleared it meanwhile.
                Handler handler = this.handler;
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAccessed();
                        // Stopping right after onAccessed cancels the pending timeout, so an
                        // accessed file is not deleted.
                        stopWatching();
                    }
                });
            }
        }

        @Override
        public void startWatching() {
            super.startWatching();

            if (AppConfig.debugLogging) {
                Log.v("VOICE_CHANGER", "Watching: " + fileName);
            }
            // Starts the one-minute window in which an access must arrive to save the file.
            handler.postDelayed(timeoutTask, (1000 * 60));
        }

        @Override
        public void stopWatching() {
            super.stopWatching();

            // handler doubles as the stopped flag: only the first call gets past this check, so
            // callbacks are removed and onStopped runs once even though stopWatching is called
            // from several paths.
            if (handler != null) {
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Stop watching: " + fileName);
                }

                handler.removeCallbacks(timeoutTask);
                // Clearing it also keeps onEvent from posting onAccessed after the watch has
                // ended.
                handler = null;

                onStopped();
            }
        }
    }
}
