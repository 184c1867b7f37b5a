/*
 * Holds the app's file locations as static strings and moves files out of older storage folders.
 * initPaths must run first: it reads the external-path entries of the filepaths XML resource for
 * the shared audio and video folders and builds every temporary file path under a .tmp folder in
 * the app's external files directory. getFileUri turns files into shareable URIs, through
 * FileProvider on newer Android versions. CacheCleaner copies an old recording into the new
 * temporary folder and deletes the old folders, reporting progress through three callbacks.
 */
package com.tallevel.voicechanger;

import android.Manifest;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.FileUtils;

import java.io.File;

public class StoragePaths {
    //Names
    public static String recordedMp3Name = "voice_changer_r.mp3";
    public static String normalizedMp3Name = "voice_changer_n.mp3";
    /**
     * Regex for saved recordings; CacheCleaner keeps regular files whose whole name matches, e.g.
     * "voice-changer-1.mp3", and deletes everything else in the old folder.
     */
    public static String fileNamePattern = "voice-changer-.*\\.mp3";

    //Shared directories
    public static String videoDir;
    /**
     * Null until initPaths sets them; AppSettings.getDownloadsDir falls back to audioDir.
     */
    public static String audioDir;

    //Temporal directories and files
    public static String tempDir;
    /**
     * All temporary file paths below sit inside tempDir and are set by initPaths.
     */
    public static String recordWavPath;
    public static String importTmpPath;
    public static String tmpWavPath;
    public static String record2WavPath;
    public static String voiceWavPath;
    public static String voiceMp3Path;
    public static String frameJpgPath;
    public static String frameTmpPath;

    //Old directories to cleanup
    public static String appDataDir = new File(Environment.getExternalStorageDirectory(), "com.tallevel.voicechanger").getAbsolutePath();
    /**
     * Checked by CacheCleaner before appDataDir; the first of the two that exists as a directory
     * is the one migrated.
     */
    public static String oldTempDir = new File(new File(Environment.getExternalStorageDirectory(), "VoiceChangerWE"), ".tmp").getAbsolutePath();

    /**
     * Returns URI from file
     */
    public static Uri getFileUri(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), file);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Returns file provider authority
     */
    public static String getFileProviderAuthority() {
        return "com.tallevel.voicechanger.kids.fileprovider";
    }

    /**
     * Initialize paths
     */
    public static void initPaths(Context context) {
        //Retrieve paths from resources
        XmlResourceParser xml = context.getResources().getXml(R.xml.filepaths);
        try {
            // Walks the parser events to the end, reading only external-path start tags; the name
            // attribute picks the field and the path attribute is resolved against external
            // storage, so name "saved_audio" with path "X" gives audioDir = <external storage>/X.
            // Other names are ignored, and a missing name makes the switch throw.
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if ((xml.getEventType() == XmlResourceParser.START_TAG) && "external-path".equals(xml.getName())) {
                    String path = new File(Environment.getExternalStorageDirectory(), xml.getAttributeValue(null, "path")).getAbsolutePath();
                    String name = xml.getAttributeValue(null, "name");
                    switch (name) {
                        case "saved_audio":
                            audioDir = path;
                            break;
                        case "saved_video":
                            videoDir = path;
                            break;
                    }
                }
                xml.next();
            }
        }
        catch (Exception e) {
            // Any parse error replaces both folders with the fixed fallbacks, even one already
            // read from the resource.
            e.printStackTrace();
            audioDir = new File(Environment.getExternalStorageDirectory(), "VoiceChangerWithEffects/audio").getAbsolutePath();
            videoDir = new File(Environment.getExternalStorageDirectory(), "VoiceChangerWithEffects/video").getAbsolutePath();
        }
        // Reached on both the normal and the error path, so the parser is closed either way.
        xml.close();

        // Temporary files go in the app's own external files directory, which needs no storage
        // permission on Android 4.4 and later.
        tempDir = new File(context.getExternalFilesDir(null), ".tmp").getAbsolutePath();
        recordWavPath = new File(tempDir, "record.wav").getAbsolutePath();
        importTmpPath = new File(tempDir, "import.tmp").getAbsolutePath();
        tmpWavPath = new File(tempDir, "tmp.wav").getAbsolutePath();
        record2WavPath = new File(tempDir, "record2.wav").getAbsolutePath();
        voiceWavPath = new File(tempDir, "voice.wav").getAbsolutePath();
        voiceMp3Path = new File(tempDir, "voice.mp3").getAbsolutePath();
        frameJpgPath = new File(tempDir, "frame.jpg").getAbsolutePath();
        frameTmpPath = new File(tempDir, "frame.tmp").getAbsolutePath();
    }

    /**
     * Cache cleaner auxiliary class
     */
    static public abstract class CacheCleaner {

        /**
         * onCleanupStarted and onCleanupSucceeded fire only when an old folder is migrated;
         * onCleanupFinished is called when there is nothing to migrate, after success and after
         * cancellation.
         */
        protected abstract void onCleanupStarted();
        protected abstract void onCleanupSucceeded();
        protected abstract void onCleanupFinished();

        /**
         * Clean old temp files; if no old directory is found, only finishes
         */
        public void cleanup(final Context context) {
            File oldDir = null;
            File newDir = null;
            // Migration runs only with write permission and while the new temporary folder does
            // not exist yet; the background step creates it, so later calls find it and just
            // finish.
            boolean externalStorageAvailable = PermissionRequester.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (externalStorageAvailable) {
                newDir = new File(tempDir);
                if (!newDir.exists()) {
                    File[] oldDirs = {new File(oldTempDir), new File(appDataDir)};
                    for (File dir : oldDirs) {
                        if (dir.exists() && dir.isDirectory()) {
                            oldDir = dir;
                            break;
                        }
                    }
                }
            }

            if (oldDir == null) {
                onCleanupFinished();
            }
            else {
                final File finalNewDir = newDir;
                final File finalOldDir = oldDir;
                (new AsyncTask<File,Void,Void>() {

                    @Override
                    protected Void doInBackground(File... params) {

                        // Creates the new folder first so the copied record has a place to land.
                        finalNewDir.mkdirs();
                        FileUtils.setNoMedia(finalNewDir, true);

                        //Move record
                        File oldRecord = new File(finalOldDir, "record.wav");
                        File newRecord = new File(recordWavPath);
                        if (oldRecord.exists() && oldRecord.isFile()) {
                            FileUtils.copyFile(context, oldRecord, newRecord);
                        }

                        //Remove old dir
                        File[] files = finalOldDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // Deletes subfolders and every file whose name does not match
                                // fileNamePattern; matching recordings stay.
                                if (!file.isFile() || !file.getName().matches(fileNamePattern)) {
                                    FileUtils.deleteRecursively(file);
                                }
                            }
                        }
                        // The old folder itself is removed only if nothing, such as a kept
                        // recording, is left in it.
                        if (FileUtils.isEmptyDirectory(finalOldDir)) {
                            FileUtils.deleteRecursively(finalOldDir);
                        }

                        // With debug logging on, the background step waits 3 s before
                        // onPostExecute fires.
                        if (AppConfig.debugLogging) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        onCleanupStarted();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Success is reported before finished; a cancelled task reports only
                        // finished.
                        onCleanupSucceeded();
                        onCleanupFinished();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        onCleanupFinished();
                    }
                }).execute(finalNewDir, finalOldDir);
            }
        }
    }
}
