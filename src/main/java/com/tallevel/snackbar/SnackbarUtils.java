package com.tallevel.snackbar;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.tallevel.common.ui.R;

public class SnackbarUtils {

    /**
     * Creates a Snackbar whose text may span up to five lines
     * @param view Parent view to use
     * @param message Text to show
     * @param duration Duration
     * @return New snackbar object
     */
    public static Snackbar createSnackbar(View view, String message, int duration) {
        // Snackbar.make needs a view inside a hierarchy it can walk up to find a suitable parent.
        Snackbar snackbar =  Snackbar.make(view, message, duration);
        View snackbarView = snackbar.getView().findViewById(R.id.snackbar_text);
        // The instanceof test also covers null, so the null check adds nothing; the lookup can
        // miss if the support library layout changes.
        if (snackbarView != null && snackbarView instanceof TextView) {
            ((TextView)snackbarView).setMaxLines(5);
        }
        return snackbar;
    }
}
