/*
 * Stand-in for the in-app purchase screen: Google Play billing is a billing service that is not
 * part of this build, so every purchase of the item in "IabPurchaseActivity.extra.item" ends
 * unpaid (RESULT_CANCELED) and nothing is bought.
 */
package com.tallevel.voicechanger.activities;

import android.app.Activity;
import android.os.Bundle;

public class IabPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
