/*
 * Hosts ExtensionFilePickerFragment in the file picker library's activity and checks both its
 * listing and its result. A folder holding one subfolder and four files with different extensions
 * is opened. The rows are laid out and read back, then a row click plus OK must return a content
 * URI whose display name is the picked file. The allowed extensions are set on the fragment before
 * it is returned, so the filter is in place before the first listing loads.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtensionFilePickerTest {

    /** Test helper: the picker as an app hosts it, in the library's activity, for ogg and mp3 files */
    public static class SoundPickerActivity extends AbstractFilePickerActivity<File> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The library's theme is set before super.onCreate, because the activity inflates its
            // views there.
            setTheme(R.style.NNF_BaseTheme_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
            ExtensionFilePickerFragment picker = new ExtensionFilePickerFragment();
            picker.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
            // Extensions are given in lower case without dots. car.MP3 is still expected in the
            // list below, so matching ignores case, while the wav and txt files are left out.
            picker.setAllowedExtensions(Arrays.asList("ogg", "mp3"));
            return picker;
        }
    }

    @Test
    public void pickerListsFoldersAndAllowedFilesAndReturnsThePickedOne() throws Exception {
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "sounds");
        new File(dir, "farm").mkdirs();
        for (String name : new String[]{"bird.ogg", "car.MP3", "dog.wav", "notes.txt"}) new File(dir, name).createNewFile();

        SoundPickerActivity picker = Robolectric.buildActivity(SoundPickerActivity.class, new Intent()
                .putExtra(AbstractFilePickerActivity.EXTRA_START_PATH, dir.getPath())
                .putExtra(AbstractFilePickerActivity.EXTRA_MODE, AbstractFilePickerActivity.MODE_FILE)).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        // The listing fills in later, so the test polls for more than one item, that is, more than
        // the single parent-folder row.
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() > 1, 5000);
        // RecyclerView attaches child rows only during layout, so the list is measured and laid
        // out by hand at 480 by 2000 px, tall enough for all four rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Expected order: the parent-folder link, then folders, then allowed files; dog.wav and
        // notes.txt are filtered out.
        assertEquals(Arrays.asList("..", "farm", "bird.ogg", "car.MP3"), names);

        list.getChildAt(names.indexOf("car.MP3")).performClick();
        picker.findViewById(R.id.nnf_button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picked = shadowOf(picker).getResultIntent().getData();
        // The result is a content URI rather than a file path, so the display name is read through
        // a content resolver query.
        assertEquals("content", picked.getScheme());
        try (Cursor cursor = picker.getContentResolver().query(picked, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("car.MP3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
