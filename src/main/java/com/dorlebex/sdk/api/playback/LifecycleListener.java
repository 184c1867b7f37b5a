/*
 * Declares three no-argument callbacks, for start, pause and finish.
 */
package com.dorlebex.sdk.api.playback;

public interface LifecycleListener {

    void onStarted();

    void onPaused();

    void onFinished();
}
