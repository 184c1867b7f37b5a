/*
 * Base for the app's AppCompat activities. In onCreate it creates a BaseAdManager bound to this
 * activity, then forwards lifecycle and configuration events to it. getConsentLevel maps the ad
 * setting, the kids-edition flag and the consent status to one AdPersonalization level.
 */
package com.tallevel.voicechanger.activities.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tallevel.consent.ConsentManager;
import com.tallevel.consent.ConsentStatus;
import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.AppSettings;
import com.tallevel.voicechanger.ads.AdPersonalization;
import com.tallevel.voicechanger.ads.BaseAdManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Gives the manager the enclosing activity through getActivity.
     */
    private class BaseActivityDelegate extends BaseAdManager{

        @Override
        protected Activity getActivity() {
            return BaseActivity.this;
        }
    }

    protected BaseAdManager delegate;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resources are refreshed with the new configuration and the system display metrics before
        // the manager is told, so it sees updated resources. This relies on onCreate having
        // already created the delegate.
        getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate. onDestroy and onPause notify the manager before their
        // super calls, and onResume notifies it after.
        delegate = new BaseActivityDelegate();
        delegate.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        delegate.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume(this);
    }

    public BaseAdManager getActivityDelegate(){
        return delegate;
    }

    /**
     * Checks run in a fixed order. Disabled ads win over everything; next, the kids edition
     * returns DESIGNED_FOR_FAMILIES whatever the consent. Then UNKNOWN consent gives DISABLED,
     * USER_SAID_YES gives PERSONALIZED, USER_SAID_NO gives NOT_PERSONALZIED, and any other status
     * gives DISABLED. For example, ads enabled, not the kids edition and consent YES gives
     * PERSONALIZED.
     */
    protected AdPersonalization getConsentLevel(){
        if(!AppSettings.areAdsEnabled(this)){
            return AdPersonalization.DISABLED;
        }

        if(AppConfig.kidsEdition){
            return AdPersonalization.DESIGNED_FOR_FAMILIES;
        }

        if(ConsentManager.getInstance().getConsentStatus() == ConsentStatus.UNKNOWN){
            return AdPersonalization.DISABLED;
        }

        if(ConsentManager.getInstance().getConsentStatus() == ConsentStatus.USER_SAID_YES){
            return AdPersonalization.PERSONALIZED;
        }

        if(ConsentManager.getInstance().getConsentStatus() == ConsentStatus.USER_SAID_NO){
            return AdPersonalization.NOT_PERSONALZIED;
        }

        return AdPersonalization.DISABLED;
    }

}
