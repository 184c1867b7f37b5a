package com.dorlebex.sdk.api.general.a;

/**
 * Callback fired by AdEventHandler when an event for its own session reports the interstitial
 * closed.
 */
public interface CloseListener {

    /**
     * Called when the interstitial ad is closed.
     */
    void onClose();
}
