/*
 * Offers ways to unlock more effects. onCreateDialog shows one icon per item from
 * EffectList.getEffects, plus radio options for a rewarded video, app invites or a purchase.
 * Continue runs optionClickListener without closing the dialog. Invites and purchase first
 * snapshot the list into effectsBefore and start a screen for a result. onActivityResult then
 * compares the snapshot with the current list and names the missing items in an alert whose OK
 * also dismisses this dialog.
 */
package com.tallevel.voicechanger.dialogs.effects;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tallevel.html.HtmlCompat;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.EffectItem;
import com.tallevel.voicechanger.EffectList;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.ads.AdCallback;
import com.tallevel.voicechanger.ads.BaseAdManager;
import com.tallevel.voicechanger.activities.GoogleAppInvitesActivity;
import com.tallevel.voicechanger.activities.IabPurchaseActivity;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.dialogs.BaseDismissDialog;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.StoreLauncher;
import com.tallevel.voicechanger.widgets.CancellableProgressDialog;

import java.util.ArrayList;

public class UnlockEffectsDialog extends BaseDismissDialog {
    protected RadioGroup unlockOptions;
    protected RadioButton rewardedVideoButton, inviteButton, buyButton;
    protected LinearLayout effectImagesLayout;
    protected TextView messageText;
    /**
     * Comes from the host BaseActivity's delegate, or is null for any other host; the
     * rewarded-video option is made visible only when this is non-null.
     */
    protected BaseAdManager videoAdManager;
    /**
     * Created on each onCreateDialog and shown while a rewarded video loads; onDestroyView closes
     * it if it is still up.
     */
    protected CancellableProgressDialog loadingDialog;
    /**
     * Copy of the effect list taken just before the invite or purchase screen starts, so
     * onActivityResult can compare it with a fresh read; null until one of those options runs.
     */
    protected ArrayList<EffectItem> effectsBefore;

    /**
     * Set on the positive button in onShow, so it runs on Continue; it branches on the checked
     * radio id and does nothing when no case matches.
     */
    protected View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (unlockOptions.getCheckedRadioButtonId()) {
                case R.id.buyRadioButton:
                    //In App Purchase
                    effectsBefore = new ArrayList<>(EffectList.getEffects(getContext()));
                    Intent buyAppIntent = new Intent(getActivity(), IabPurchaseActivity.class);
                    buyAppIntent.putExtra("IabPurchaseActivity.extra.item", "IabPurchaseActivity.item.removeAds");
                    startActivityForResult(buyAppIntent, 200);
                    break;
                case R.id.inviteRadioButton:
                    //Google App Invites
                    effectsBefore = new ArrayList<>(EffectList.getEffects(getContext()));
                    // The invite screen starts only when StoreLauncher.checkPlayServices returns
                    // true; otherwise no result arrives and the snapshot just taken is never
                    // compared.
                    if (StoreLauncher.checkPlayServices(getActivity(), 300)) {
                        Intent googleAppInvitesIntent = new Intent(getActivity(), GoogleAppInvitesActivity.class);
                        startActivityForResult(googleAppInvitesIntent, 100);
                    }
                    break;
                case R.id.rewardedVideoRadioButton:
                    //Rewarded Video
                    Dialog videoDialog = DialogHelper.showAlertWithCancelable(getContext(), null,
                            getString(R.string.one_video_one_effect),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming shows a cancelable loading dialog; cancelling it
                                    // asks the ad manager to drop the pending rewarded video.
                                    loadingDialog.showCancelable(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            videoAdManager.cancelRewardedVideo();
                                        }
                                    });
                                    videoAdManager.setAdCallback(new AdCallback() {

                                    });
                                }
                            },
                            false);
                    videoDialog.show();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the invite (100) and purchase (200) results, and only when a non-empty
        // snapshot exists and the list size changed. For example, 6 effects before and 4 after
        // proceeds, while 6 and 6 shows nothing even if different items are listed.
        if ((requestCode == 100 || requestCode == 200) &&
                effectsBefore != null && effectsBefore.size() > 0 && effectsBefore.size() != EffectList.getEffects(getContext()).size()) {
            String message = "";
            ArrayList<EffectItem> effectsAfter = EffectList.getEffects(getContext());
            // Lines for the effects no longer locked are joined with newlines and none leads, e.g.
            // two items give " - A\n - B".
            for (int i=0;i<effectsBefore.size();i++) {
                // Matching relies on contains, so an item counts as removed when no element of the
                // new list equals it under EffectItem's equals.
                if (!effectsAfter.contains(effectsBefore.get(i)))
                    message += (message.length() == 0 ? "" : "\n") + " - " + getString(effectsBefore.get(i).getGroupId());
            }
            // Its OK button also dismisses this unlock dialog, which in turn runs the inherited
            // dismissAction.
            Dialog dialog = DialogHelper.showAlertWithCancelable(getActivity(), getString(R.string.new_effects),
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }, false);
            dialog.show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog built below attaches the view through
        // setView.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_unlock_effects, null);
        unlockOptions = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        rewardedVideoButton = (RadioButton) dialogView.findViewById(R.id.rewardedVideoRadioButton);
        inviteButton = (RadioButton) dialogView.findViewById(R.id.inviteRadioButton);
        buyButton = (RadioButton) dialogView.findViewById(R.id.buyRadioButton);
        effectImagesLayout = (LinearLayout) dialogView.findViewById(R.id.effectImagesLayout);
        messageText = (TextView) dialogView.findViewById(R.id.textView);

        //Init video ads
        videoAdManager = getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).getActivityDelegate() : null;
        loadingDialog = CancellableProgressDialog.create(getActivity(), null, getString(R.string.loading) + "...", true);

        ArrayList<EffectItem> newEffects = EffectList.getEffects(getContext());

        // Adds one icon cell per effect. inflate with a root attaches the new cell and returns the
        // root, so the cell just added is fetched as the root's last child.
        for (EffectItem effectItem : newEffects) {
            LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_unlock_effects_effect, effectImagesLayout);
            ((ImageView) effectImagesLayout.getChildAt(effectImagesLayout.getChildCount() - 1).findViewById(R.id.effect_image)).setImageResource(effectItem.getIconRes());
            // A tint of -1 leaves the cell background unfiltered; any other value is multiplied
            // into it.
            if (effectItem.getTintColor() != -1)
                ((ImageView) effectImagesLayout.getChildAt(effectImagesLayout.getChildCount() - 1).findViewById(R.id.effect_background)).setColorFilter(effectItem.getTintColor(), PorterDuff.Mode.MULTIPLY);
        }

        rewardedVideoButton.setVisibility(videoAdManager != null && videoAdManager.isAdFree() ? View.VISIBLE : View.GONE);
        inviteButton.setVisibility(AppConfig.crashReporting ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(AppConfig.analyticsEnabled ? View.VISIBLE : View.GONE);

        //Pick a preferred option
        if (rewardedVideoButton.getVisibility() == View.VISIBLE) unlockOptions.check(rewardedVideoButton.getId());
        else if (inviteButton.getVisibility() == View.VISIBLE) unlockOptions.check(inviteButton.getId());
        else unlockOptions.check(buyButton.getId());

        // Given the preference order above, buy is checked only when neither other option is
        // visible, so the group is hidden when there is nothing to choose between.
        unlockOptions.setVisibility(unlockOptions.getCheckedRadioButtonId() != buyButton.getId() ? View.VISIBLE : View.GONE);

        // Selects the remove-ads text when buy is the checked option, otherwise the actions text,
        // formats the effect count into it and renders the result as HTML.
        messageText.setText(HtmlCompat.fromHtml(String.format(getString(unlockOptions.getCheckedRadioButtonId() == buyButton.getId()
                        ? R.string.get_x_new_effects_remove_ads
                        : R.string.get_x_new_effects_actions),
                newEffects.size())));

        // The positive button gets a null listener here because its real handler is attached in
        // onShow; the empty negative listener still lets Cancel close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(R.string.continue_action, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        final AlertDialog dialog = builder.create();
        // AlertDialog buttons only exist once the dialog is shown, so the positive button is
        // fetched here; replacing its listener also drops the automatic dismiss, keeping the
        // dialog open for onActivityResult.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button unlockButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                unlockButton.setOnClickListener(optionClickListener);
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Cancels a loading dialog that is still showing when the fragment's view is torn down.
        if (loadingDialog.isShowing()) loadingDialog.cancelWithMessage(false);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the count updates after returning from the invite screen:
        // AppConfig.retryLimit minus AppSettings.getAppInvites, e.g. 5 - 2 gives 3 in the label.
        inviteButton.setText(String.format(getString(R.string.recommend_to_x_friends), AppConfig.retryLimit - AppSettings.getAppInvites(getActivity())));
    }

    private Runnable newEffectsChecker = new Runnable() {
        @Override
        public void run() {
            VoiceChangerApplication app = VoiceChangerApplication.getInstance();

            ArrayList<EffectItem> effects = EffectList.getEffects(app);
            if (effects.size() > 0) {
                if (isAdded()) {
                    String message = getActivity().getString(effects.get(0).getGroupId());
                    Dialog dialog = DialogHelper.showAlertWithCancelable(getActivity(), getString(R.string.new_effects),
                            message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }, false);
                    dialog.show();
                }

                EffectList.unlockEffect(app, effects.get(0).getGroupId());
            }
        }
    };
}
