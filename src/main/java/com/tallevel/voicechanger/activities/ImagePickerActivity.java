/*
 * Lets the user choose a frame image from one of three sources: a bundled raw resource, the
 * gallery or the camera. It writes that image as a JPEG to StoragePaths.frameJpgPath and returns
 * the file's URI as the activity result. Gallery and camera choices come back through
 * onActivityResult, which starts an AsyncTask that converts the source through saveBitmap and a
 * StreamSource while the shared progressDialog is showing. Gallery URIs with an http or https
 * scheme are first downloaded to frameTmpPath, and the camera app writes its photo to that same
 * path. The result stays RESULT_CANCELED unless returnResult runs after a successful write.
 */
package com.tallevel.voicechanger.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePickerActivity extends BaseActivity {

    /**
     * The two request codes tell onActivityResult which of the intents launched in onClick has
     * answered.
     */
    private static final int GALLERY_REQUEST_CODE = 100;
    private static final int CAMERA_REQUEST_CODE = 200;

    /**
     * saveBitmap reads the image twice, so it asks for a fresh stream each time instead of taking
     * one. The implementations here return null on failure, and saveBitmap then ends in its catch
     * and returns false.
     */
    protected interface StreamSource {
        InputStream openStream();
    }

    /**
     * Created in onCreate. The gallery and camera tasks show it in onPreExecute and dismiss it in
     * onPostExecute, but the default-image task never uses it.
     */
    protected ProgressDialog progressDialog;

    /**
     * Copies the content at uri into f on the calling thread, so it is only called from
     * doInBackground. It returns true only after the whole copy has finished. Any exception is
     * printed and gives false, and the finally block closes both streams in either case.
     */
    protected boolean downloadImage(Uri uri, File f){
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = HttpRequest.get((CharSequence) uri.toString())
                    .connectTimeout(5000)
                    .readTimeout(20000)
                    .stream();

            outputStream = new FileOutputStream(f);

            byte[] buffer = new byte[4096];
            int bufferLength;

            // Copies the data in 4 KB chunks until read reports end of stream with -1.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferLength);
            }

            // The true result is held while the finally block still closes both streams before the
            // method returns.
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Decodes the image in two passes. The first reads only the bounds to learn the width, and the
     * second decodes subsampled pixels, which are compressed at JPEG quality 80 into frameJpgPath,
     * overwriting any earlier frame. Any exception, including a null stream or a failed decode, is
     * caught and gives false.
     */
    protected boolean saveBitmap(StreamSource streamSource){
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try{
            inputStream = streamSource.openStream();
            // Pick a desired size, e.g., 320
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // Integer division sets the sample factor, so a 1280-wide image gives 4 and decodes
            // about 320 wide. Widths under 640 give 0 or 1, and BitmapFactory treats both as no
            // subsampling. It also rounds other factors down to a power of two, so 3 acts like 2.
            options.inSampleSize = options.outWidth / 320;
            inputStream.close();

            inputStream = streamSource.openStream();

            fos = new FileOutputStream(new File(StoragePaths.frameJpgPath));

            options.inJustDecodeBounds = false;
            // RGB_565 uses half the memory of the default ARGB_8888, and the JPEG output has no
            // alpha channel anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            // The pixel memory is freed at once because the bitmap is not used after compression.
            bmp.recycle();

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Only called after frameJpgPath has been written successfully. It sets RESULT_OK with the URI
     * that StoragePaths.getFileUri builds, which replaces the RESULT_CANCELED set in onCreate, and
     * then closes the activity.
     */
    protected void returnResult(){
        Intent resultIntent = new Intent();
        resultIntent.setData(StoragePaths.getFileUri(this, new File(StoragePaths.frameJpgPath)));

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or one without a URI is ignored, so the activity stays open and the
        // result stays canceled.
        if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                if (AppConfig.debugLogging) {
                    Log.v("VOICE_CHANGER", "Foto obtenida de galeria: " + data.getData());
                }

                // The conversion runs off the UI thread. On failure an error dialog is shown and
                // the user stays on this screen to try again.
                new AsyncTask<Void, Boolean, Boolean>(){

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        final Uri uri = data.getData();

                        // A web URL is first downloaded to frameTmpPath and then converted by
                        // reading that file.
                        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                            final File f = new File(StoragePaths.frameTmpPath);

                            boolean result = downloadImage(uri, f);

                            if (result) {
                                result = saveBitmap(new StreamSource() {
                                    @Override
                                    public InputStream openStream() {
                                        try {
                                            return new FileInputStream(f);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return null;
                                        }
                                    }
                                });

                                // The temporary download is deleted whether or not saveBitmap
                                // succeeded, and only frameJpgPath is kept.
                                f.delete();
                            }

                            return  result;

                        }else{
                            // Any other scheme is read through the ContentResolver, and each
                            // openStream call opens a new stream, as saveBitmap requires.
                            return saveBitmap(new StreamSource() {
                                @Override
                                public InputStream openStream() {
                                    try{
                                        return getContentResolver().openInputStream(uri);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        return null;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        progressDialog.dismiss();

                        if (result) {
                            returnResult();
                        } else {
                            DialogHelper.createConfirmDialog(ImagePickerActivity.this,
                                    null,
                                    R.string.error).show();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressDialog.show();
                    }
                }.execute();
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // The camera app was told to write its photo to frameTmpPath in onClick, so this
            // branch reads no intent data and only checks for RESULT_OK.
            if (resultCode == RESULT_OK) {
                new AsyncTask<Void, Boolean, Boolean>(){

                    final File f = new File(StoragePaths.frameTmpPath);

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        boolean result = saveBitmap(new StreamSource() {
                            @Override
                            public InputStream openStream() {
                                try{
                                    return new FileInputStream(f);
                                }catch(Exception e){
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        });

                        // The temporary photo is removed even when the conversion failed.
                        f.delete();
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        progressDialog.dismiss();

                        if (result) {
                            returnResult();
                        } else {
                            DialogHelper.createConfirmDialog(ImagePickerActivity.this,
                                    null,
                                    R.string.error).show();
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressDialog.show();
                    }
                }.execute();
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void onClick(View view){
        switch(view.getId()){
            case R.id.defaultImageButton:
                new AsyncTask<Void, Boolean, Boolean>(){

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        if (result) {
                            returnResult();
                        } else {
                            DialogHelper.createConfirmDialog(ImagePickerActivity.this,
                                    null,
                                    R.string.error).show();
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Copies R.raw.frame byte for byte, without the resizing that
                            // saveBitmap applies. Only an IOException turns into false here.
                            FileUtils.copyRawResource(ImagePickerActivity.this, R.raw.frame, new File(StoragePaths.frameJpgPath));
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }.execute();
                break;

            case R.id.galleryImageButton:
                // ACTION_PICK on the external images collection, narrowed to image MIME types.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, GALLERY_REQUEST_CODE);
                break;

            case R.id.cameraImageButton:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes its full-size photo through this URI to frameTmpPath, and the
                // camera branch of onActivityResult later reads and deletes that file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, StoragePaths.getFileUri(this, new File(StoragePaths.frameTmpPath)));

                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that leaving without a successful pick reports a cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_image_picker);

        // Keeps the screen on so it does not turn off during a long download or conversion.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The camera option is hidden only when the device has neither a back camera nor a front
        // camera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            findViewById(R.id.cameraImageButtonLayout).setVisibility(View.GONE);
        }

        progressDialog = DialogHelper.createProgressDialog(this,
                null,
                getString(R.string.loading) + "...",
                true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every path writes to storage, so the activity closes at once when this permission is
        // missing. The check runs on every start, which means losing the permission while away
        // also closes it.
        if (!PermissionRequester.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            finish();
        }
    }
}
