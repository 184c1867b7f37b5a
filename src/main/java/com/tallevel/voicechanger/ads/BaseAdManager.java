/*
 * Ties an activity to the ad network. The ad network is an ad service that is not part of this
 * build: this manager keeps the personalization level and the ad unit given at start and follows
 * the activity's lifecycle, but loads and shows no ad, so no rewarded video is ever rewarded.
 */
package com.tallevel.voicechanger.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public abstract class BaseAdManager {
    protected static AdPersonalization personalization = AdPersonalization.DISABLED;
    protected static String adUnit;

    protected AdCallback adCallback;

    public static void init(Context context, AdPersonalization adPersonalization, String adUnitId) {
        personalization = adPersonalization;
        adUnit = adUnitId;
    }

    protected abstract Activity getActivity();

    public void onCreate(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        adCallback = null;
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * No ads are shown when they are disabled
     */
    public boolean isAdFree() {
        return personalization == AdPersonalization.DISABLED;
    }

    public void setAdCallback(AdCallback callback) {
        this.adCallback = callback;
    }

    public void cancelRewardedVideo() {
        adCallback = null;
    }
}
