/*
 * Stand-in for the Google App Invites screen: invites are a sign-in service that is not part of
 * this build, so no invite is sent and the screen ends with RESULT_CANCELED.
 */
package com.tallevel.voicechanger.activities;

import android.app.Activity;
import android.os.Bundle;

public class GoogleAppInvitesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
