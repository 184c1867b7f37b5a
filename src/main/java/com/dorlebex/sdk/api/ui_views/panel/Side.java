/*
 * Screen edges a panel can attach to; LEFT and RIGHT are deprecated.
 */
package com.dorlebex.sdk.api.ui_views.panel;

public enum Side
{
    // Edges
    TOP,
    @Deprecated
    LEFT, @Deprecated
    RIGHT, BOTTOM
}
