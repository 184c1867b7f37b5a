/*
 * A plain View that relays window focus to a FocusListener. Each focus change is passed on, and
 * detaching from the window is reported as a loss of focus. Configuration and visibility changes
 * are only logged.
 */
package com.dorlebex.sdk.api.ui_views.window_events;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.dorlebex.sdk.api.general.util.Logger;

public class WindowEventView extends View {

    private final String TAG = WindowEventView.class.getSimpleName();
    private FocusListener focusListener;

    public WindowEventView(final Context context, FocusListener focusListener) {
        super(context);
        this.focusListener = focusListener;
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "*** onConfigurationChanged ***");

        // Every orientation other than landscape, including an undefined one, is logged as
        // PORTRAIT.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(TAG, "New configuration: LANDSCAPE");
        } else {
            Logger.debug(TAG, "New configuration: PORTRAIT");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching reports false, so the listener learns of the loss even when no focus event
        // arrives.
        if (focusListener != null) {
            focusListener.onFocusChanged(false);
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.debug(TAG, "*** onVisibilityChanged ***");
        Logger.debug(TAG, "Visibility = " + String.valueOf(visibility));
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.debug(TAG, "*** onWindowFocusChanged ***");
        Logger.debug(TAG, "Has window focus = " + Boolean.toString(hasWindowFocus));

        // The listener sees every focus change, gained or lost, right after the superclass has
        // handled it.
        if (focusListener != null) {
            focusListener.onFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug(TAG, "*** onWindowVisibilityChanged ***");
        Logger.debug(TAG, "Visibility = " + String.valueOf(visibility));
    }

    public interface FocusListener {
        public void onFocusChanged(boolean isFocused);
    }

}
