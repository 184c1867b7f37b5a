package com.tallevel.voicechanger.ads;

/**
 * Receives the events of an ad; the ad network is not part of this build, so no event is sent.
 */
public interface AdCallback {
}
