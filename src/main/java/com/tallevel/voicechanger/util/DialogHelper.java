/*
 * Builds the app's dialogs plus a few display and list utilities. Every dialog factory sets the
 * launcher icon and returns a created but unshown dialog, so the caller must call show(). The
 * simpler factories delegate downward: createConfirmDialog goes through createMessageDialog to
 * showAlertWithCancelable, and showConfirmDialog goes through showTwoButtonDialog to
 * showTwoButtonDialogWithCancel. The conversions scale by the density from getDisplayMetrics, and
 * the list helpers only look at rows currently on screen.
 */
package com.tallevel.voicechanger.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.tallevel.voicechanger.kids.R;

public class DialogHelper {
    public interface PromptResultListener {
        void onTextEntered(String text);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; at 480 dpi the factor is 3, so 10 dp gives
     * 30 px.
     */
    public static float dpToPx(float dp, Context context){
        float px = dp * (DialogHelper.getDisplayMetrics(context).densityDpi / 160f);
        return px;
    }

    /**
     * Neither back nor an outside touch dismisses it, so the caller must dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean indeterminate) {
        ProgressDialog dialog = new ProgressDialog(context);

        dialog.setTitle(title);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * The ui_utils_prompt layout must contain an EditText with id inputEditText. OK passes the
     * current text to the listener, which may be null, while Cancel only cancels; back does not
     * dismiss the dialog.
     */
    public static AlertDialog createPromptDialog(Context context, int titleResourceId, String defaultText, Integer maxLength, final PromptResultListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.ui_utils_prompt, null);

        final EditText input = (EditText) view.findViewById(R.id.inputEditText);

        builder.setView(view);

        AlertDialog dialog = builder.setIcon(R.drawable.ic_launcher).setTitle(titleResourceId).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (callback != null)
                    callback.onTextEntered(input.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.cancel();
            }
        }).create();

        // Selecting the whole default text lets the first keystroke replace it; a null or empty
        // default leaves the field blank.
        if (defaultText != null && defaultText.length() > 0) {
            input.setText(defaultText);
            input.setSelection(0, defaultText.length());
        }

        // A null or non-positive maxLength leaves input length unlimited.
        if (maxLength != null && maxLength > 0) {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard visible whenever the field gains focus.
                if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        return dialog;
    }

    /**
     * Builds a cancelable message dialog with a single OK button that has no listener; a null
     * title resource leaves the title null.
     */
    public static AlertDialog createConfirmDialog(Context context, Integer titleResourceId, int messageResourceId) {
        return createMessageDialog(context, titleResourceId != null ? context.getString(titleResourceId) : null, context.getString(messageResourceId));
    }

    /**
     * Resolves both resources and returns a Yes/No dialog whose Yes button runs onClickListener.
     */
    public static AlertDialog showResourceAlertWithListener(Context context, Integer titleResourceId, int messageResourceId, final DialogInterface.OnClickListener onClickListener) {
        return showConfirmDialog(context, titleResourceId != null ? context.getString(titleResourceId) : null, context.getString(messageResourceId), onClickListener);
    }

    public static AlertDialog createMessageDialog(Context context, String title, String message) {
        return showAlertWithCancelable(context, title, message, null, true);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, final DialogInterface.OnClickListener onClickListener) {
        // Yes and No come from the app's string resources, and No only cancels.
        return showTwoButtonDialog(context, title, message, context.getString(R.string.yes), context.getString(R.string.no), onClickListener);
    }

    public static AlertDialog showAlertWithCancelable(Context context, String title, String message, final DialogInterface.OnClickListener onClickListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setCancelable(cancelable);
        return builder.create();
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, String message, String positiveButton, String negativeButton, final DialogInterface.OnClickListener positiveListener) {
        return showTwoButtonDialogWithCancel(context, title, message, positiveButton, negativeButton, positiveListener, null);
    }

    /**
     * Back does not dismiss this dialog. The negative button always cancels it, after calling
     * negativeListener if one was given; a null positive listener makes that button just close the
     * dialog.
     */
    public static AlertDialog showTwoButtonDialogWithCancel(Context context, String title, String message, String positiveButton, String negativeButton, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(positiveButton, positiveListener)
                .setNegativeButton(negativeButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (negativeListener != null)
                                    negativeListener.onClick(dialog, which);
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }

    public static DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics;
    }

    /**
     * Rebinds one visible row in place. Rows are matched by reference against adapter items, and
     * the existing child is passed to getView so the adapter updates that view. The child index is
     * position minus the first visible position, so position 12 with first 10 is child 2. An item
     * that is off screen or absent is left alone.
     */
    public static void refreshListItem(ListView list, Object listItem) {
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();

        for(int i=first;i<=last;++i) {
            if (listItem == list.getItemAtPosition(i)) {
                View view = list.getChildAt(i-first);
                list.getAdapter().getView(i,view,list);
                break;
            }
        }
    }

    /**
     * Inverse of dpToPx; at 320 dpi, 60 px gives 30 dp.
     */
    public static float pxToDp(float px, Context context){
        float dp = px / (DialogHelper.getDisplayMetrics(context).densityDpi / 160f);
        return dp;
    }

    /**
     * Same visible-row search as refreshListItem; returns null when the item is not on screen.
     */
    public static View getListItemView(ListView list, Object listItem) {
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();

        for(int i=first;i<=last;++i) {
            if (listItem == list.getItemAtPosition(i)) {
                View view = list.getChildAt(i-first);
                return view;
            }
        }

        return null;
    }
}
