/*
 * Supplies the banner web view's chrome client. It returns a blank 10x10 ARGB_8888 bitmap as the
 * default video poster and logs each page-progress update with the view's current URL.
 */
package com.dorlebex.sdk.api.ui_views.fullscreen;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorlebex.sdk.api.general.util.Logger;

public class BannerChromeClient extends WebChromeClient {

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A new ARGB_8888 bitmap starts fully transparent, so a video without its own poster shows
        // nothing.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            return bitmap;
        }
        return super.getDefaultVideoPoster();
    }

    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        super.onProgressChanged(view, newProgress);
        Logger.debug("DorlebexBannerPresenter | onProgressChanged | newProgress = " + newProgress + " url = " + view.getUrl());
    }

}
