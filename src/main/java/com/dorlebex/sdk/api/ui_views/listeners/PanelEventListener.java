/*
 * Declares callbacks for panel open, close, show and item selection events.
 */
package com.dorlebex.sdk.api.ui_views.listeners;

public interface PanelEventListener {

    public void onPanelOpened();

    public void onPanelClosed();

    public void onPanelShown();

    public void onItemSelected(String url);
}
