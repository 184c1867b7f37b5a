/*
 * A preference that stores a folder path string and, when clicked, opens a FolderPickerDialog at
 * that path. The initial value comes from storage, falling back to the downloads directory name,
 * or else from the XML default, which is then persisted. The OK listener reads the dialog's
 * selected path, persists it and shows it as the summary without the external storage prefix.
 */
package com.tallevel.voicechanger.widgets.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;

import com.tallevel.voicechanger.widgets.FolderPickerDialog;

import java.io.File;

public class FolderPickerPreference extends Preference {

	private static final String downloadsDirName = Environment.DIRECTORY_DOWNLOADS; 
	
	protected String folderPath;
	protected FolderPickerDialog folderDialog;
	
	public FolderPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	@Override
	protected void onClick() {
		super.onClick();
		
		folderDialog = new FolderPickerDialog(getContext(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// folderDialog is assigned before show, so by the time OK is pressed it refers to
				// this dialog.
				folderPath = folderDialog.getSelectedPath();			
				persistString(folderPath);				
				
				setSummary(folderPath);	
			}
		}, 0,new File(folderPath),Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ? 0 : 1);
		folderDialog.show();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			folderPath = getPersistedString(downloadsDirName);
		} else {
			folderPath = (String) defaultValue;
			persistString(folderPath);
		}
		
		setSummary(folderPath);		
	}

	@Override
	public void setSummary(CharSequence summary) {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		String displayText = summary != null ? summary.toString() : "";
		
		// Example: with storage at "/storage/emulated/0", the path "/storage/emulated/0/Music"
		// shows as "Music". A null summary shows as empty text.
		displayText = displayText.replace(rootPath, "");
		
		super.setSummary(displayText);
	}
}
