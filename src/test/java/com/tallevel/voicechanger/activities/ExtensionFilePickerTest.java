package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExtensionFilePickerTest {

    @Test
    public void pickerHidesFilesOfOtherExtensions() {
        ExtensionFilePickerFragment picker = new ExtensionFilePickerFragment();
        picker.setArgs(Environment.getExternalStorageDirectory().getPath(), AbstractFilePickerFragment.MODE_FILE, false, false, false, false);
        picker.onCreate(null);
        picker.setAllowedExtensions(Arrays.asList("mp3", "wav"));

        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        assertTrue(picker.isItemVisible(new File(dir, "voice.MP3")));
        assertFalse(picker.isItemVisible(new File(dir, "voice.mp4")));
        assertTrue(picker.isItemVisible(dir));
    }
}
