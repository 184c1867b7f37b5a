/*
 * Shows the saved-recordings settings screen with a toolbar and a checkbox preference keyed
 * "hrmp", whose state mirrors whether a .nomedia file exists in the downloads directory. onCreate
 * loads the preference XML and drops either "downloads" or "hrmp", depending on whether the
 * downloads directory equals StoragePaths.audioDir. onStart then resyncs the checkbox from disk
 * every time the screen becomes visible, or closes the screen if write-storage permission is
 * missing. Clicking the checkbox runs a background task that calls FileUtils.setNoMedia with the
 * new checked state. The shared progressDialog covers the screen until a restart prompt or an
 * error toast appears.
 */
package com.tallevel.voicechanger.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.tallevel.pool.permission.PermissionRequester;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.activities.base.BasePreferenceActivity;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.FileUtils;

import java.io.File;

public class SavedRecordingsPreferenceActivity extends BasePreferenceActivity {

    /**
     * Built once in onCreate and reused by every click task: shown in onPreExecute and dismissed
     * in showResult, so only one dialog instance ever exists per screen.
     */
    protected ProgressDialog progressDialog;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportToolbar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        progressDialog = DialogHelper.createProgressDialog(this, null, getString(R.string.loading) + "...", true);

        addPreferencesFromResource(R.xml.saved_recordings_preferences);

        findPreference("hrmp").setOnPreferenceClickListener(hrmpClickListener);

        //Remover una de las preferences segun el directorio de descargas
        if(StoragePaths.audioDir.equals(AppSettings.getDownloadsDir(this))){
            getPreferenceScreen().removePreference(findPreference("downloads"));
        }else{
            getPreferenceScreen().removePreference(findPreference("hrmp"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home item just finishes this activity instead of navigating to a parent;
        // every other item falls through to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This check runs on every start, so revoking write-storage permission while away closes
        // the screen. Otherwise the checkbox is reset from whether downloadsDir/.nomedia actually
        // exists, so it shows the disk state even after an earlier toggle failed.
        if(!PermissionRequester.isPermissionGranted(SavedRecordingsPreferenceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            finish();
        }else if(findPreference("hrmp") != null){
            ((CheckBoxPreference)findPreference("hrmp")).setChecked(new File(AppSettings.getDownloadsDir(this),".nomedia").exists());
        }
    }

    /**
     * Returns true so the click counts as handled. The framework has already toggled the checkbox
     * before calling this listener, so the task reads the new checked state.
     */
    protected Preference.OnPreferenceClickListener hrmpClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            new AsyncTask<Void,Void,Boolean>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean value = ((CheckBoxPreference)preference).isChecked();
                    File dir = new File(AppSettings.getDownloadsDir(SavedRecordingsPreferenceActivity.this));
                    return FileUtils.setNoMedia(dir, value);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // The Boolean from FileUtils.setNoMedia alone picks between the restart prompt
                    // and the error toast.
                    showResult(success);
                }

                protected void showResult(Boolean success){
                    super.onPostExecute(success);
                    // The dialog is dismissed before either outcome, so it never stays up. Failure
                    // only shows a long error toast and leaves the checkbox as toggled; onStart
                    // later resets it from disk.
                    progressDialog.dismiss();
                    if(success){
                        DialogHelper.createConfirmDialog(SavedRecordingsPreferenceActivity.this, null, R.string.reboot_for_changes).show();
                    }else{
                        Toast.makeText(SavedRecordingsPreferenceActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
            return true;
        }
    };

}
