/*
 * Builds and shows a modal consent dialog that asks whether ads may be personalized, with either
 * an agree button alone or agree and decline buttons, chosen by the dialog type. Both button
 * listeners store the choice in the result field and dismiss the dialog. The Back key also
 * dismisses it but leaves the result as UNKNOWN. Callers should install a dismiss listener before
 * calling show and read getResult from that listener, since the answer only exists once the dialog
 * has closed.
 */
package com.tallevel.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the consent question to personalize ads
 */
public class ConsentDialog {
    private String privacyPolicyUrl;
    private String appName;
    private DialogType dialogType;
    /**
     * Created once by createDialog in the constructor. The click and key listeners dismiss it, and
     * dismissing runs whatever listener setOnDismissListener attached.
     */
    private Dialog dialog;

    /**
     * Records the agreement before dismissing, so a dismiss listener that calls getResult already
     * sees USER_SAID_YES.
     */
    private View.OnClickListener agreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            result = ConsentStatus.USER_SAID_YES;
            dialog.dismiss();
        }
    };

    private View.OnClickListener noListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            result = ConsentStatus.USER_SAID_NO;
            dialog.dismiss();
        }
    };

    /**
     * Only the key-up of Back is consumed and closes the dialog. Its key-down and every other key
     * return false and fall through to default handling.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                //Back dismisses the dialog without changing the result
                dialog.dismiss();
                return true;
            }
            return false;
        }
    };

    /**
     * Stays UNKNOWN unless a button is pressed, so closing with Back reports UNKNOWN to whoever
     * reads it.
     */
    private ConsentStatus result = ConsentStatus.UNKNOWN;

    public ConsentDialog(Activity activity, String appName, String privacyPolicyUrl, DialogType dialogType) {
        this.appName = appName;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.dialogType = dialogType;

        createDialog(activity);
    }

    /**
     * Resolves correctly the fromHtml API according to the SDK version
     * @param html Html string
     * @return Spanned object
     */
    private static Spanned fromHtml(String html) {
        // API 24 (N) and newer need the two-argument form. FROM_HTML_MODE_LEGACY keeps the same
        // parsing as the single-argument call used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Creates the dialog
     * @param activity Activity
     */
    private void createDialog(Activity activity) {
        // With setCancelable(false) and setCanceledOnTouchOutside(false), the dialog can only be
        // closed by the buttons or by the Back handler installed below.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.GdprConsentDialogStyle);

        builder.setView(buildContentView(activity));
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keyListener);
    }

    /**
     * Builds the content view of the dialog
     * @param activity Activity
     * @return View object
     */
    private View buildContentView(Activity activity) {
        View view;

        // Any other type, such as YES_ONLY, uses the one-button layout, where no decline listener
        // is attached.
        if (dialogType == DialogType.YES_AND_NO) {
            view = activity.getLayoutInflater().inflate(R.layout.consent_dialog_2_buttons, null);

            // The formatted usage text is followed by an HTML anchor to the privacy policy URL.
            // fromHtml turns the anchor into a link span, and LinkMovementMethod makes it
            // tappable.
            String dataUsageText = activity.getString(R.string.gdpr_data_usage, appName) + " <a href=\"" + privacyPolicyUrl + "\">" + activity.getString(R.string.gdpr_privacy_policy_link) + "</a>";

            TextView dataUsageTextView = (TextView) view.findViewById(R.id.dataUsageTextView);

            dataUsageTextView.setText(fromHtml(dataUsageText));
            dataUsageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            view.findViewById(R.id.agreeButton).setOnClickListener(agreeListener);
            view.findViewById(R.id.noAgreeButton).setOnClickListener(noListener);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.consent_dialog_1_button, null);

            TextView dataUsageTextView = (TextView) view.findViewById(R.id.dataUsageTextView);
            dataUsageTextView.setText(activity.getString(R.string.gdpr_1btn_data_usage, appName));

            // Wraps the first [link]...[/link] span in an anchor. For example, "Read our
            // [link]policy[/link]" becomes "Read our <a href="URL"><b>policy</b></a>". The pattern
            // is greedy, so with two link markers it spans from the first opening tag to the last
            // closing tag.
            String acceptText = activity.getString(R.string.gdpr_1btn_accept_privacy_policy, appName)
                    .replaceFirst("\\[link](.*)\\[/link]", "<a href=\"" + privacyPolicyUrl + "\"><b>$1</b></a>");

            TextView acceptPrivacyPolicyTextView = (TextView) view.findViewById(R.id.acceptPrivacyPolicyTextView);
            acceptPrivacyPolicyTextView.setText(fromHtml(acceptText));
            acceptPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            view.findViewById(R.id.agreeButton).setOnClickListener(agreeListener);
        }

        return view;
    }

    /**
     * Returns the value selected by the user
     * @return ConsentStatus object
     */
    public ConsentStatus getResult() {
        return result;
    }

    /**
     * Sets the callback when the dialog was closed
     * @param listener Listener object
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Shows the dialog
     */
    public void show() {
        dialog.show();
    }
}
