/*
 * A list preference whose entries arrive later through loadEntries. Until then its summary reads
 * as loading and clicks are ignored, so the choice dialog cannot open with no entries.
 */
package com.tallevel.voicechanger.widgets.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.tallevel.voicechanger.kids.R;

public class AsyncLoadListPreference extends CustomListPreference {

	// LoadState: {0->Not Loaded,1->Loaded}
	protected int loadState = 0;
	
	public AsyncLoadListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AsyncLoadListPreference(Context context) {
		super(context);
	}

	public void loadEntries(String[] entries, String[] entryValues){	
		setEntries(entries);
		setEntryValues(entryValues);
		
		// Once the entries exist, the stored value can be matched to its label for the summary.
		setSummary(getEntry());
		
		loadState = 1;
	}
	
	public boolean isLoaded(){
		return loadState == 1;
	}	

	@Override
	protected void onClick() {
		if (loadState == 1){
			super.onClick();
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue,
			Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		
		// Runs after the parent has set the summary from the entry, and replaces it with the
		// loading text until loadEntries runs.
		setSummary(getContext().getString(R.string.loading)+"...");		
	}

}
