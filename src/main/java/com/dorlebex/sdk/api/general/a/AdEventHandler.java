/*
 * Receives AdEvent objects posted on the default EventBus and forwards each one to the listener
 * that handles its type. The constructor registers the instance with the bus. An event reaches the
 * listeners only if its session id equals this handler's random UUID, which getSessionId exposes.
 * The case labels in the three switches are all distinct, so one event triggers at most one
 * callback, and other types are ignored.
 */
package com.dorlebex.sdk.api.general.a;

import android.text.TextUtils;

import com.dorlebex.sdk.api.general.AdEvent;
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialAd.InterstitialListener;
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialAd.RewardListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AdEventHandler {

    //only events carrying this session id are handled
    private SessionId sessionId = new SessionId();

    private CloseListener closeListener;
    private InterstitialListener interstitialListener;
    private RewardListener rewardListener;


    public AdEventHandler() {
        // Skips registration when the instance is already subscribed, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public String getSessionId() {
        return sessionId.getUuid();
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * With the default thread mode, EventBus calls this on the posting thread, so listener
     * callbacks run there too.
     */
    @Subscribe
    public void onHandleEvent(final AdEvent event) {

        String eventSessionId = event.getSessionId();
        // isEmpty covers both null and an empty id, so events without an id are dropped before the
        // comparison.
        if (TextUtils.isEmpty(eventSessionId) || !eventSessionId.equals(sessionId.getUuid())) {
            return;
        }

        if (closeListener != null) {
            switch (event.getEventType()) {
                case INTERSTITIAL_AD_CLOSE:
                    closeListener.onClose();
                    break;
            }
        }

        if (interstitialListener != null) {
            switch (event.getEventType()) {
                case OPENED:
                    interstitialListener.onOpened();
                    break;
                case CLOSED:
                    interstitialListener.onClosed();
                    break;
                case READY:
                    interstitialListener.onReady();
                    break;
                case LOAD_FAILED:
                    interstitialListener.onLoadFailed();
                    break;
                case NO_OFFERS:
                    interstitialListener.onNoOffers();
                    break;
            }
        }

        if (rewardListener != null) {
            switch (event.getEventType()) {
                case REWARDED:
                    rewardListener.onRewarded();
                    break;
                case REWARDED_VIDEO_STARTED:
                    rewardListener.onRewardedVideoStarted();
                    break;
            }
        }
    }
}
