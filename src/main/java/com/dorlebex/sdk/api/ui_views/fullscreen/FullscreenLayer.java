/*
 * Extends FullscreenChromeClient with the views it needs. The constructor installs a listener that
 * changes the host Window whenever the parent reports entering or leaving fullscreen. Entering
 * sets the fullscreen and keep-screen-on flags plus system UI visibility flags; leaving clears
 * them. Progress callbacks are swallowed instead of being passed on.
 */
package com.dorlebex.sdk.api.ui_views.fullscreen;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dorlebex.sdk.api.fullscreen_video_layer.FullscreenChromeClient;

public class FullscreenLayer extends FullscreenChromeClient {

    private final Window window;

    public FullscreenLayer(final View container, final ViewGroup decor,
            final View contentView,
            final WebView webView, final Window window) {
        super(container, decor, contentView, webView);
        this.window = window;

        // The listener is installed during construction, so every instance reacts to fullscreen
        // changes from the start.
        applyFullscreenFlags();

    }

    @Override
    public void onProgressChanged(final WebView view, final int progress) {
        // progress updates are ignored
    }

    private void applyFullscreenFlags() {
        setFullscreenListener(new FullscreenListener() {
            @Override
            public void onFullscreenChanged(final boolean isFullScreenMode) {
                // With a null window the fullscreen changes are still tracked by the parent, but
                // nothing on screen changes.
                if (window != null) {
                    // Entering fullscreen also keeps the screen awake for playback; leaving clears
                    // both flags.
                    if (isFullScreenMode) {
                        final WindowManager.LayoutParams attrs = window.getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        window.setAttributes(attrs);

                        // hide navigation and status bars, immersive mode from API 19
                        final int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 1798 : 3846 : 2;
                        window.getDecorView().setSystemUiVisibility(uiFlags);
                    } else {
                        final WindowManager.LayoutParams attrs = window.getAttributes();
                        attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.setAttributes(attrs);
                        // The system UI visibility is reset to 0 only on ICE_CREAM_SANDWICH and
                        // later; older levels keep whatever entering fullscreen set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            window.getDecorView().setSystemUiVisibility(0);
                        }
                    }
                }
            }
        });
    }
}
