/*
 * Turns the first AdEvent delivered by EventBus into a ResponseListener callback: INIT_SDK gives
 * onComplete, the two init failure types give onError with a message, and other types give
 * nothing.
 */
package com.dorlebex.events;

import com.dorlebex.sdk.api.general.AdEvent;
import com.dorlebex.sdk.api.playback.ResponseListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class SdkEventListener {

    private ResponseListener listener;

    public SdkEventListener() {}

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Receives events only after being registered with the default EventBus.
     */
    @Subscribe
    public void onHandleEvent(AdEvent event) {
        if (listener != null) {
            switch (event.getEventType()) {
                case INIT_SDK:
                    listener.onComplete();
                    break;
                case INIT_SDK_FAIL_NO_SERVER_RESULT:
                    listener.onError("SDK init failed: No server result.");
                    break;
                case INIT_SDK_FAIL_VALIDATION_EXCEPTION:
                    listener.onError("SDK init failed: Validation exception.");
                    break;
                default:
                    break;
            }
        }
        // Unregisters after the first event of any type, even when no listener is set, so later
        // events are not received.
        EventBus.getDefault().unregister(this);
    }

}
