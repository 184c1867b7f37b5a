/*
 * Gives preference screens the same ad-manager wiring as BaseActivity. A BaseAdManager bound to
 * this activity is created in onCreate and receives configuration, destroy, pause and resume
 * events.
 */
package com.tallevel.voicechanger.activities.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.tallevel.voicechanger.ads.BaseAdManager;

public abstract class BasePreferenceActivity extends AppCompatPreferenceActivity {

    private class PreferenceActivityDelegate extends BaseAdManager{

        @Override
        protected Activity getActivity() {
            return BasePreferenceActivity.this;
        }
    }

    protected BaseAdManager delegate;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the AppCompatPreferenceActivity delegate is already set up
        // when the ad manager is created.
        super.onCreate(savedInstanceState);
        delegate = new PreferenceActivityDelegate();
        delegate.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // Destroy and pause reach the manager before the framework callback; resume reaches it
        // after.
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
}
