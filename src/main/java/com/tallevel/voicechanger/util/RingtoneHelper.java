/*
 * Saves a recorded sound as the device's default ringtone or notification sound, off the main
 * thread. saveRingtone runs SaveRingtoneTask, which places the file in a public folder and reads
 * the current default through getRingtonePath. It then rewrites the file's media store row and
 * sets the new default if canWriteSettings allows. The result code reaches the callback on the UI
 * thread.
 */
package com.tallevel.voicechanger.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;

public class RingtoneHelper {
    public interface RingtoneSaveCallback {
        void onResult(int resultCode); // 0 = success, 1 = error_rights, 2 = error
    }

    /**
     * Maps the current default sound of this type to a file path through the DATA column of its
     * URI. Returns null when no default is set, when no row or column comes back, or when the
     * query throws.
     */
    public static String getRingtonePath(Context context, int ringtoneType) {
        String path = null;

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);

        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex((MediaStore.Images.ImageColumns.DATA));
                    if (columnIndex >= 0)
                        path = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return path;
    }

    /**
     * If the sound settings screen cannot be started, falls back to the general settings screen; a
     * failure there is not caught.
     */
    public static void openSoundSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS));
        } catch (Exception ignore) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public static void saveRingtone(Context context, int ringtoneType, String tempFilePath, String outputFileName, boolean moveFromTemp, String ringtoneTitle, String ringtoneArtist, final RingtoneSaveCallback callback) {
        SaveRingtoneTask task = new SaveRingtoneTask() {
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (callback != null) callback.onResult(result);
            }
        };

        // The argument order must match the index casts in doInBackground.
        task.execute(context, ringtoneType, tempFilePath, outputFileName, moveFromTemp, ringtoneTitle, ringtoneArtist);
    }

    private static class SaveRingtoneTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            Context context = (Context) params[0];
            int ringtoneType = (int) params[1];
            String tempFilePath = (String) params[2];
            String outputFileName = (String) params[3];
            boolean moveFromTemp = (boolean) params[4];
            String ringtoneTitle = (String) params[5];
            String ringtoneArtist = (String) params[6];

            // Notification types go to the public notifications folder; every other type, alarms
            // included, goes to the ringtones folder.
            try {
                //Save file in storage
                File dirDestination = Environment.getExternalStoragePublicDirectory(ringtoneType==RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
                File fOutput = new File(tempFilePath);
                File fDest = new File(dirDestination, outputFileName);

                // Clears any file at the destination first; the result of delete is not checked.
                // A file that could not be moved or copied there is an error.
                fDest.delete();

                boolean placed;
                if (moveFromTemp) placed = fOutput.renameTo(fDest);
                else placed = FileUtils.copyFile(context, fOutput, fDest);
                if (!placed) return 2;

                //Already the current ringtone? return 0
                String currentRingtonePath = getRingtonePath(context, ringtoneType);

                // If the current default already ends with this file name, the file has just been
                // replaced in place, so the media store and settings are left untouched. For
                // example, a default of /sdcard/Ringtones/voice.mp3 with outputFileName voice.mp3
                // returns 0 here.
                if (currentRingtonePath != null && currentRingtonePath.endsWith("/" + outputFileName))
                    return 0;

                Uri uriRingtones = MediaStore.Audio.Media.getContentUriForPath(fDest.getAbsolutePath());

                // Removes existing rows for this path so the insert below leaves a single entry.
                context.getContentResolver().delete(uriRingtones, MediaStore.MediaColumns.DATA + "=?", new String[]{fDest.getAbsolutePath()});

                //Set details
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, fDest.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                values.put(MediaStore.Audio.Media.ARTIST, ringtoneArtist);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                // Only the ringtone and notification types set one of these flags; any other type
                // leaves both false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                Uri uriRingtoneFile = context.getContentResolver().insert(uriRingtones, values);

                //Have the rights to set ringtone?
                if (canWriteSettings(context)) {
                    //Set ringtone
                    RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uriRingtoneFile);

                    return 0;
                } else //Doesn't have the rights to modify ringtone
                {
                    // The file is saved and registered, but the default is unchanged.
                    return 1;
                }
            } catch (Exception e)  {
                e.printStackTrace();
                // Steps completed before the exception are not undone.
                return 2; //error
            }
        }
    }

    /**
     * True whenever system settings are writable, without checking the current sound. Otherwise
     * true only if the current default path ends with a slash followed by fileName.
     */
    public static boolean isRingtoneSetTo(Context context, int ringtoneType, String fileName) {
        boolean canEditRingtone = canWriteSettings(context);
        String currentRingtonePath = getRingtonePath(context, ringtoneType);

        return canEditRingtone || (currentRingtonePath != null && currentRingtonePath.endsWith("/" + fileName));
    }

    @SuppressLint("NewApi")
    private static boolean canWriteSettings(Context context) {
        // Below API 23 this is always true; from 23 on it depends on Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }
}
