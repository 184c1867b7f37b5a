/*
 * Opens the unlock-effects dialog from the effect list's more-effects action. It checks that each
 * way to unlock, buying, inviting or watching a rewarded video, ends without unlocking anything in
 * this test environment. Setup records the number of effects before the dialog opens. Each test
 * then picks a radio option, confirms it, follows the screen or dialog that results, and compares
 * the effect count and the uleffnam preference with their starting values.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.EffectList;
import com.tallevel.voicechanger.dialogs.effects.UnlockEffectsDialog;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnlockEffectsTest {
    private MainActivity main;
    private AlertDialog dialog;
    /**
     * Size of the effect list before the dialog opens, used as the baseline by
     * assertNothingUnlocked.
     */
    private int lockedBefore;

    @Before
    public void openFromTheMoreEffectsRow() {
        // Invites are offered where crash reporting is on
        AppConfig.crashReporting = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lockedBefore = EffectList.getEffects(main).size();
        // Runs the row's action directly instead of clicking the row, then idles so the dialog
        // fragment is committed and can be found by its tag.
        main.effectsAdapter.moreEffectsAction.run();
        ShadowLooper.idleMainLooper();
        UnlockEffectsDialog fragment = (UnlockEffectsDialog) main.getSupportFragmentManager().findFragmentByTag("unlockEffects");
        dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
    }

    @After
    public void restore() {
        // AppConfig.crashReporting is static, so it is reset to keep later tests from inheriting
        // true.
        AppConfig.crashReporting = false;
    }

    private void choose(int option) {
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(option);
        // check sets the selected option the way a tap would, and the positive button then acts on
        // that choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertNothingUnlocked() {
        assertEquals(lockedBefore, EffectList.getEffects(main).size());
        assertEquals("", PreferenceHelper.getStringPref(main, "uleffnam", ""));
    }

    @Test
    public void buyingEndsUnpaid() {
        choose(R.id.buyRadioButton);
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IabPurchaseActivity.class.getName(), buy.intent.getComponent().getClassName());
        // Buying starts the purchase screen for result, naming the remove-ads item in its extra.
        assertEquals("IabPurchaseActivity.item.removeAds", buy.intent.getStringExtra("IabPurchaseActivity.extra.item"));

        Activity store = Robolectric.buildActivity(IabPurchaseActivity.class, buy.intent).setup().get();
        // Here the purchase screen finishes during setup with RESULT_CANCELED, and that result is
        // handed back to the main activity.
        assertTrue(store.isFinishing());
        shadowOf(main).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
        assertNothingUnlocked();
    }

    @Test
    public void invitingSendsNoneWithoutPlayServices() {
        choose(R.id.inviteRadioButton);
        // No invite screen is started and the invite count stays 0.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, AppSettings.getAppInvites(main));
        assertNothingUnlocked();
    }

    @Test
    public void rewardedVideoGivesNoRewardAndCanBeCancelled() {
        choose(R.id.rewardedVideoRadioButton);
        // Choosing the video first asks for confirmation. Accepting it opens a loading dialog, and
        // cancelling that dialog must grant no reward.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.cancel();
        ShadowLooper.idleMainLooper();
        assertNothingUnlocked();
    }
}
