/*
 * Dialog fragment base that runs an optional dismissAction after the framework's own dismiss
 * handling, each time the dialog is dismissed.
 */
package com.tallevel.voicechanger.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialogFragment;

public abstract class BaseDismissDialog extends AppCompatDialogFragment {
    protected Runnable dismissAction;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissAction != null) dismissAction.run();
    }
}
