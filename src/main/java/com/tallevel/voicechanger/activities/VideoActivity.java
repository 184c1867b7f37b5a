/*
 * Plays one video file, whose path arrives in the "extra.VideoActivity.VideoPath" intent extra,
 * and offers share and delete actions in the toolbar menu. Playback starts only through onClick,
 * which rewinds, starts the video and shows the custom MediaController with no timeout. The
 * controller's show and hide overrides switch the overlay play button and the keep-screen-on flag
 * together. Direct touches on the VideoView are swallowed, so tapping the video never brings up
 * the controller. Both onCreate and onStart check write-storage permission: without it onCreate
 * stops before setting up the views, and onStart then finishes the activity.
 */
package com.tallevel.voicechanger.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.TempFileMediaScanner;

import java.io.File;

public class VideoActivity extends BaseActivity {

    protected VideoView videoView;
    protected ImageButton playButton;
    /**
     * Read once from the intent and reused by share, delete and the media scan after deletion, so
     * it must stay the same path the VideoView was given.
     */
    protected String videoPath;
    protected MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if(!PermissionRequester.isPermissionGranted(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return;
        }

        videoPath = getIntent().getStringExtra("extra.VideoActivity.VideoPath");

        videoView = (VideoView) findViewById(R.id.videoView);
        playButton = (ImageButton) findViewById(R.id.playVideoButton);
        videoView.setVideoPath(videoPath);

        // Keeps the play button and the screen-on flag opposite to each other. A shown controller
        // means the button is gone and the screen stays on; a hidden controller means the button
        // is visible and the screen may sleep.
        mediaController = new MediaController(this){
            @Override
            public void hide() {
                super.hide();
                playButton.setVisibility(View.VISIBLE);
                VideoActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void show(int timeout) {
                super.show(timeout);
                playButton.setVisibility(View.GONE);
                VideoActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };

        // Once the media is prepared, the view seeks to the 100 ms position. Only then is the
        // controller attached and anchored, so it is never bound to a view whose media is not
        // ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(100);
                videoView.setMediaController(mediaController);
                mediaController.setAnchorView(videoView);
            }
        });

        // Returning true consumes every touch, so VideoView's own tap handling never toggles the
        // controller and playback is driven only by onClick.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // At the end the view goes back to the 100 ms position and hides the controller. Through
        // the hide override, this brings back the play button and clears keep-screen-on.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(100);
                mediaController.hide();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.shareMenu:
                // The file is exposed through StoragePaths.getFileUri, and
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read that URI. A null chooser
                // title leaves the system default.
                Uri videoUri = StoragePaths.getFileUri(VideoActivity.this, new File(videoPath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("video/mp4");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, null));
                return true;
            case R.id.deleteMenu:
                // Deletion happens only after the user confirms. Playback is paused first, and
                // File.delete then runs off the main thread in an AsyncTask.
                DialogHelper.showResourceAlertWithListener(this, null, R.string.delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(videoView.isPlaying()){
                            videoView.pause();
                        }

                        new AsyncTask<Void, Void, Boolean>(){
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                File file = new File(videoPath);
                                return file.delete();
                            }

                            @Override
                            protected void onPostExecute(Boolean success){
                                onDeleteFinished(success);
                            }

                            // On success, the deleted path goes to TempFileMediaScanner with the
                            // application context, which outlives this finishing activity, and the
                            // screen closes. If File.delete returns false, for example for a
                            // missing file, the activity stays open and shows an error toast.
                            protected void onDeleteFinished(Boolean success){
                                if(success){
                                    new TempFileMediaScanner(VideoActivity.this.getApplicationContext(), new File(videoPath), 1);
                                    VideoActivity.this.finish();
                                }else{
                                    Toast.makeText(VideoActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute();
                    }
                }).show();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(!PermissionRequester.isPermissionGranted(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            finish();
        }
    }

    /**
     * Always restarts from position 0 rather than resuming. show(0) keeps the controller visible
     * until hide() is called, for example from onCompletion.
     */
    public void onClick(View view) {
        videoView.seekTo(0);
        videoView.start();
        mediaController.show(0);
    }
}
