/*
 * Placement of a panel along its edge; NONE is laid out like START.
 */
package com.dorlebex.sdk.api.ui_views.panel;

public enum Alignment
{
    START, CENTER, END, NONE
}
