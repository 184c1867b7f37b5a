package com.tallevel.consent;

/**
 * Describes the status of the consent for ad personalization
 */
public enum ConsentStatus {
    /**
     * This is the starting value and the only one never written to preferences.
     */
    UNKNOWN,               // The user has not say anything yet
    USER_SAID_YES,         // The user has agreed to ad personalization
    USER_SAID_NO           // The user has declined ad personalization
}
