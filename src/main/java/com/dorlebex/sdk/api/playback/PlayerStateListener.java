/*
 * Declares a single callback that reports an open with a boolean flag.
 */
package com.dorlebex.sdk.api.playback;

public interface PlayerStateListener {
    void onOpened(boolean success);
}
