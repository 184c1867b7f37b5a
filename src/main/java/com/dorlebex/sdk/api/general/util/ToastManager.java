/*
 * Keeps one process-wide Toast with a custom view, a bold white centred label on a rounded card
 * with a white border, and reuses it for every message. The first getInstance call builds the view
 * and the Toast with its context. show then only swaps the text and duration before displaying it.
 */
package com.dorlebex.sdk.api.general.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastManager  {

    /**
     * Created on the first getInstance call; the context passed then is kept, and contexts given
     * on later calls are ignored.
     */
    private static ToastManager instance;
    private Context context;
    private Toast toast;

    private TextView textView;


    private ToastManager(Context context) {
        this.context = context;
        initToast(this.context);
    }

    public static ToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToastManager(context);
        }
        return instance;
    }

    private void initToast(Context context) {
        toast = new Toast(context);
        toast.setView(createToastView(context));
    }

    private View createToastView(Context context) {

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        // Keeps at least two lines of height even for short text.
        textView.setMinLines(2);

        int padding = DeviceUtils.dpToPx(this.context, 12f);
        textView.setPadding(padding, padding, padding, padding);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#ee39b0c6"));
        bg.setStroke(DeviceUtils.spToPx(this.context, 1f), Color.parseColor("#ffffff"));
        bg.setCornerRadius(DeviceUtils.dpToPx(this.context, 15f));
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            textView.setBackground(bg);
        else
            textView.setBackgroundDrawable(bg);

        layout.addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    /**
     * Because the same Toast and label are reused, setting new text also changes the label of a
     * toast that is still on screen.
     */
    public void show(String text, int duration) {
        textView.setText(text);
        toast.setDuration(duration);
        toast.show();
    }
}
