package com.tallevel.voicechanger.ads;

/**
 * How ads may be shown to the user
 */
public enum AdPersonalization {
    DISABLED,
    DESIGNED_FOR_FAMILIES,
    PERSONALIZED,
    NOT_PERSONALZIED
}
