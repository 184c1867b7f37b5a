package com.dorlebex.sdk.api.playback;

/**
 * Callback base with empty default implementations; override only what is needed.
 */
public abstract class CallbackAdapter {

    public void onShow() {
    }

    public void onHide() {
    }
}
