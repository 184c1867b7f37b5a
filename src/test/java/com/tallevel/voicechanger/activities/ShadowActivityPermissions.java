/*
 * Answers an activity's pending runtime permission request by hand, giving every requested
 * permission the same result. Robolectric records the request as a start for result, so the helper
 * sends back a result for that intent, with the permission names and results as extras. It then
 * idles the main looper so the activity's callback runs.
 */
package com.tallevel.voicechanger.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Test helper: the user answers the activity's last permission request, as the system's screen returns it */
class ShadowActivityPermissions {
    static void answer(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
    }
}
