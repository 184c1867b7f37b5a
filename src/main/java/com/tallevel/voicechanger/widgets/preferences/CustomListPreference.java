/*
 * A ListPreference whose summary shows the label of the chosen entry. It is set when the value is
 * first loaded and again after each confirmed dialog.
 */
package com.tallevel.voicechanger.widgets.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
	}
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// A cancelled dialog leaves the summary as it was.
		if (positiveResult){
			setSummary(getEntry());
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		
		setSummary(getEntry());
	}
}
