/*
 * A progress dialog that can only be built through create, which gives it a neutral Cancel button
 * that calls cancel. show() makes it non-cancellable and hides that button. showCancelable makes
 * it cancellable with a listener and shows the button. Each cancel goes through cancelWithMessage,
 * which by default also shows a "cancelled" toast.
 */
package com.tallevel.voicechanger.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.tallevel.voicechanger.kids.R;

@SuppressWarnings("deprecation")
public class CancellableProgressDialog extends ProgressDialog{

	private CancellableProgressDialog(Context context) {
		super(context);
	}
	
	public static CancellableProgressDialog create(Context context, String title, String message, boolean indeterminate){
		CancellableProgressDialog dialog = new CancellableProgressDialog(context);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
        	    context.getString(android.R.string.cancel),
        	    new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            // This reaches the overridden cancel, so pressing the button also shows
        	            // the toast.
        	            dialog.cancel();
        	        }
        	    });
        
        return dialog;
	}

	
	public void showCancelable(OnCancelListener cancelListener){
		setCancelable(true);
		setOnCancelListener(cancelListener);
		super.show();
		// getButton only returns the button once show has built the dialog's views, so its
		// visibility is set after super.show().
		getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Pass false to close the dialog without the toast. The cancel listener, if one is set, still
	 * runs.
	 */
	public void cancelWithMessage(boolean showMessage) {
		super.cancel();
					
		if (showMessage){
			Toast.makeText(getContext(), 
					R.string.cancelled, 
					Toast.LENGTH_LONG)
				.show();
		}
		
	}
	
	@Override
	public void cancel(){
		cancelWithMessage(true);
	}

	
	@Override
	public void show() {
		setCancelable(false);
		// Clears any listener left by an earlier showCancelable call on the same dialog.
		setOnCancelListener(null);
		super.show();
		getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
	}	
}
