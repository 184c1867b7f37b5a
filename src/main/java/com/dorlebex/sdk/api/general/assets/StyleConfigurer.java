/*
 * Applies one section of parsed style JSON. For panels and banners it caches the images named by
 * URL keys through StyleAssetLoader and saves the section in the SDK database under a
 * per-component tag only if the required ones cached. Interstitial sections are saved as given,
 * while global params only set the default parental lock state. Errors are logged, not thrown, and
 * applyGlobalParams always returns true.
 */
package com.dorlebex.sdk.api.general.assets;

import android.content.Context;

import com.dorlebex.sdk.api.InterstitialConstants;
import com.dorlebex.sdk.api.PanelView;
import com.dorlebex.sdk.api.dialogs.ParentalLockHelper;
import com.dorlebex.sdk.api.general.database.SdkDatabaseHelper;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.ui_views.panel.PromoPanelView;

import org.json.JSONObject;

/**
 * This class is responsible for applying style properties to the relevant classes
 */
public final class StyleConfigurer {
    /**
     * setting family panels view trait
     */
    public static boolean applyPanelFamily(Context context, JSONObject panelsJSON){

        boolean bResult = false;

        if(panelsJSON != null){

            try {

                // Stamps the section with PromoPanelView.TAG under the PanelView.TAG key, so the
                // saved style carries that value.
                panelsJSON.put(PanelView.TAG, PromoPanelView.TAG);

                // The previously saved panel style lets cacheFirstAvailable reuse or delete images
                // cached for the old URLs; a null here makes every key a plain download.
                JSONObject oldPanelSettings = SdkDatabaseHelper.getInstance(context).getProperties().getStyle(PanelView.TAG);
                // The results of these eleven calls are ignored, so a failed optional image does
                // not stop the save.
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "btnOpenDefaultSponsoredUrl");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "btnOpenedUrl");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "btnClosedUrl");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "contentItemHandleBtnOpenUrl");
                // new panel open and close buttons
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "panelOpenButtonBgImageURL");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "panelOpenButtonFrgImageURL");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "panelCloseButtonBgImageURL");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "panelCloseButtonFrgImageURL");

                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "animUrlNew");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "animUrl");
                StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "promotedIndicator");

                // These five images are required and checked in order. The first failure skips the
                // rest and the save; for example, a failed btnUnlockUrl leaves btnLockUrl and
                // dorlebexIcon untried. A key absent from the section counts as success, because
                // an empty URL downloads nothing and returns true.
                bResult = StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "nextBtnUrl");

                if(bResult){
                    bResult = StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "htmlMaximizeBtn");
                }

                if(bResult){
                    bResult = StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "btnUnlockUrl");
                }
                if(bResult){
                    bResult = StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "btnLockUrl");
                }

                if(bResult){
                    bResult = StyleAssetLoader.cacheFirstAvailable(context, oldPanelSettings, panelsJSON, "dorlebexIcon");
                }

                if(bResult){
                    // Reached only when every required image is cached; otherwise nothing is saved
                    // for the panel.
                    SdkDatabaseHelper.getInstance(context).getProperties().saveStyle(PanelView.TAG, panelsJSON);
                }

            }catch(Exception e){

                Logger.d(PanelView.TAG, "Error when trying to parse dorlebex FamilyPanelView properties" + e.getMessage());
            }
        }

        return bResult;
    }

    /**
     * configuring interstitial defaults
     */
    public static boolean applyInterstitial(Context context, JSONObject interstitialJSON){

        boolean bResult = false;

        if(interstitialJSON != null) {

            try{
                SdkDatabaseHelper.getInstance(context).getProperties().getStyle(InterstitialConstants.TAG);
                // Stored as given without caching any images; an exception from the database
                // leaves the result false.
                SdkDatabaseHelper.getInstance(context).getProperties().saveStyle(InterstitialConstants.TAG, interstitialJSON);
                bResult = true;

            }catch(Exception e){

                Logger.d("", "Error when trying to parse dorlebex interstitial view properties" + e.getMessage());
            }

        }

        return bResult;
    }

    /**
     * configure HTML Banner ad view
     */
    public static boolean applyBanner(Context context, JSONObject bannerJSON){
        boolean bResult=false;
        if(bannerJSON!=null) {
            try {
                // The previous banner style, whose cached html_url file is reused when the URL is
                // unchanged and deleted when it differs.
                JSONObject oldBannerSettings = SdkDatabaseHelper.getInstance(context).getProperties().getStyle("DorlebexBannerPresenter");
                // html_url goes through the same candidate logic as the images, so an
                // "html_urlArr" list of alternative extensions applies here too.
                boolean isCacheSuccessful = StyleAssetLoader.cacheFirstAvailable(context, oldBannerSettings, bannerJSON, "html_url");

                if (isCacheSuccessful) {
                    SdkDatabaseHelper.getInstance(context).getProperties().saveStyle("DorlebexBannerPresenter", bannerJSON);
                }
                bResult=isCacheSuccessful;
            }catch(Exception e){
                Logger.d("DorlebexBannerPresenter","Error when trying to parse banner properties: " + e.getMessage());
            }
        }
        return bResult;
    }



    /**
     * 	Store application wide parameters for style settings
     */
    public static boolean applyGlobalParams(Context context, JSONObject stylePrefs){


        try {
            // Applied only while ParentalLockHelper reports no lock state set, so an existing
            // state is left alone.
            if (stylePrefs != null && stylePrefs.has("enableParentalLockByDefault") && !ParentalLockHelper.isLockStateSet(context)) {
                // A value of 1 enables the lock; any other value, such as 0 or 2, disables it.
                int defaultVal = stylePrefs.optInt("enableParentalLockByDefault", 0);
                ParentalLockHelper.setLockActive(context, defaultVal == 1);
            }
        }catch(Exception e){
            Logger.d("", "Error when trying to parse global style properties" + e.getMessage());
        }
        // Returns true even when stylePrefs is null, lacks the key, or an exception was logged.
        return true;

    }

}
