/*
 * Checks the dialogs shown at launch: the data-use consent, asked only for an EEA SIM country and
 * remembered; the release notes after an upgrade; and the rating prompt once there have been
 * enough launches and days. Each test presets the SIM country, and often the shared preferences,
 * then launches MainActivity one or more times through start(). ShadowDialog.reset between
 * launches makes sure only dialogs from the latest launch are seen.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tallevel.consent.ConsentManager;
import com.tallevel.consent.ConsentStatus;
import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

    private static void simCountry(String country) {
        shadowOf((TelephonyManager) AppDriver.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /** Starts the launcher and waits until consent is settled */
    private static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Either condition ends the wait. Outside the EEA the consent status settles without a
        // dialog, while inside it a dialog appears and the status stays UNKNOWN.
        AppDriver.waitFor(() -> ConsentManager.getInstance().getConsentStatus() != ConsentStatus.UNKNOWN
                || ShadowDialog.getLatestDialog() != null, 10000);
        return main;
    }

    private static String shownText(Dialog dialog, int id) {
        // Returns null when there is no dialog or it has been dismissed, so a hidden dialog can be
        // told apart from empty text.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void consentIsAskedInTheEeaAndKept() throws Exception {
        simCountry("de");
        start();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(shownText(consent, R.id.dataUsageTextView).contains("Voice Changer for Kids"));
        consent.findViewById(R.id.agreeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.USER_SAID_YES, ConsentManager.getInstance().getConsentStatus());
        // Agreeing is stored as 1 under GdprAdMobConsent in the GdprConsent preferences. The
        // second launch below must then show no consent dialog.
        assertEquals(1, AppDriver.app().getSharedPreferences("GdprConsent", 0).getInt("GdprAdMobConsent", 0));

        ShadowDialog.reset();
        start();
        // On relaunch, any dialog that exists must already be closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consentIsNotAskedOutsideTheEea() throws Exception {
        simCountry("us");
        start();
        assertEquals(ConsentStatus.USER_SAID_YES, ConsentManager.getInstance().getConsentStatus());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whatsNewShowsAfterAnUpgradeOnly() throws Exception {
        simCountry("us");
        // Presetting vu_current_version makes this launch an upgrade, and the assertions below fix
        // which release notes it shows.
        AppDriver.app().getSharedPreferences("versionmanager", 0).edit().putInt("vu_current_version", 3209).commit();
        start();
        String text = shownText(ShadowDialog.getLatestDialog(), android.R.id.message);
        assertNotNull(text);
        assertTrue(text, text.contains("v3.4.5") && text.contains("v3.2.13") && !text.contains("v3.2.9"));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        start();
        // The notes show once only: after they are dismissed, the relaunch produces no dialog of
        // any kind, not even a hidden one.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void rateDialogShowsAfterSevenLaunchesAndTwoDays() throws Exception {
        simCountry("us");
        // Five earlier launches, with the first launch three days back. The first start() shows
        // nothing, and the second, the seventh launch with more than two days gone, shows the
        // prompt.
        AppDriver.app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        start();
        assertTrue(ShadowDialog.getLatestDialog() == null);

        start();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(shownText(rate, android.R.id.message).startsWith("If you enjoy Voice Changer for Kids"));
        // Merely showing the prompt leaves dontshowagain false.
        assertFalse(AppDriver.app().getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }
}
