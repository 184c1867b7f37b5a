/*
 * Declares callbacks for failure with a message and for completion.
 */
package com.dorlebex.sdk.api.playback;

public interface ResponseListener {
    void onError(String msg);
    void onComplete();
}
