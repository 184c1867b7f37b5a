package com.tallevel.consent;

/**
 * Defines the options of the dialog
 */
public enum DialogType {
    /**
     * Chooses the one-button layout, whose only listener records USER_SAID_YES.
     */
    YES_ONLY,      // The user only can accept
    YES_AND_NO     // The user can accept or decline
}
