/*
 * Drives a banner's life cycle through BannerState. init() loads the banner style and reads
 * html_url and style_id from stored properties, then loads that page into the DorlebexBannerView
 * and polls its check() script. load() parks a pendingLoad that runs internalLoad only after the
 * script has answered and the web side has called onViewReady on the callback from
 * getHtmlCallback(). show() and hide() then drive the HtmlViewWrapper, and HTML callbacks move the
 * state to HIDDEN or ERROR. If the SDK is not initialized yet, init() subscribes to EventBus and
 * runs again on an INIT_SDK AdEvent.
 */
package com.dorlebex.sdk.api.ui_views.new_dorlebex_banner;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.dorlebex.events.EventManager;
import com.dorlebex.sdk.api.SdkInitState;
import com.dorlebex.sdk.api.general.AdEvent;
import com.dorlebex.sdk.api.general.assets.StyleAssetLoader;
import com.dorlebex.sdk.api.general.database.SdkDatabaseHelper;
import com.dorlebex.sdk.api.general.session.PlayerSession;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewCallback;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.dorlebex.sdk.api.ui_views.listeners.PanelEventListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Presenter that allows view to initialize, load, show and hide methods by delegating the calls,
 * remains independent from View.
 */
public class BannerPresenter {

    /**
     * Callback for the result of the async style loading.
     */
    private interface LoadCallback {

        public void onSuccess();

        public void onFailure();
    }

    /**
     * Outcome of a pending load(): onReady once both ready flags hold, onFailed when the style or
     * the html url could not be obtained.
     */
    private interface ReadyListener {
        public void onReady();

        public void onFailed();
    }

    /**
     * load() proceeds only from CLOSED, ERROR or HIDDEN; show() only from LOADED or HIDDEN; hide()
     * only from SHOWING.
     */
    public static enum BannerState {
        LOADING, LOADED, SHOWING, CLOSED, ERROR, HIDDEN
    }

    /**
     * Holds reference to the banner view that loads and runs the html content.
     */
    private DorlebexBannerView bannerView;

    /**
     * Holds reference to the host activity.
     */
    private Activity activity;

    /**
     * Contains all data relative to the cached properties, which qualified only for Dorlebex banner view
     * such as local url of style etc.
     */
    private JSONObject properties;

    /**
     * Created lazily by getHtmlCallback() and then reused, so every caller gets the same instance
     * writing into this presenter's state.
     */
    private HtmlViewCallback htmlCallback;

    /**
     * Style id
     */
    private String styleId;

    /**
     * Local path to HTML file.
     */
    private String htmlUrl;

    // pending load, notified once the banner is ready or the style failed to load
    private ReadyListener pendingLoad;

    // determines if banner view has been created
    private boolean viewReady;

    /**
     * Set once a check() call returns a non-empty result. Together with viewReady it gates
     * pendingLoad, and once true it stops further checks.
     */
    private boolean callbackAlive;

    // number of times the callback alive check command was invoked
    private int checkTries;

    private PanelEventListener bannerListener;

    /**
     * Held only while parseStyle starts the style load.
     */
    protected Lock lock = new ReentrantLock();

    /**
     * Starts as CLOSED, so show() refuses until a load has completed.
     */
    private BannerState state = BannerState.CLOSED;

    /**
     * The host activity comes from the view and is used for the style loader, the database and
     * event logging.
     */
    public BannerPresenter(final DorlebexBannerView bannerView) {
        this.bannerView = bannerView;
        this.activity = bannerView.getActivity();

        viewReady = false;
        callbackAlive = false;
        checkTries = 0;
    }

    private void parseStyle(final LoadCallback callback) {
        Logger.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | start");

        // tryLock does not wait. If another thread holds the lock, this call returns without
        // loading, and neither callback method runs.
        if (lock.tryLock()) {
            try {
                StyleAssetLoader.loadStyleAsync(activity, StyleAssetLoader.AssetLoadTask.StyleType.BANNER_STYLE,
                        new StyleAssetLoader.AssetLoadTask.ResultListener() {
                            @Override
                            public void onResult(final boolean didSucceed) {
                                if (didSucceed) {
                                    // Properties are replaced only on success. On failure the
                                    // previously read properties, if any, stay in place.
                                    properties = SdkDatabaseHelper.getInstance(activity).getProperties().readProperties("DorlebexBannerPresenter");
                                    Logger.debug("DorlebexBannerPresenter | mProperties = " + properties.toString());

                                    Logger.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | parse success");
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    Logger.debug("DorlebexBannerPresenter", "validateAndLoadAssets() | parse failed");
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }
                        });
            } finally {
                // The lock is released as soon as loadStyleAsync returns, not when onResult runs.
                lock.unlock();
            }
        }

    }

    /**
     * Loads the style, reads the url from it, starts the alive polling and loads the page. Polling
     * is scheduled before bannerView.load, so the first check() goes out 2000 ms after this point.
     */
    private void loadBanner() {

        parseStyle(new LoadCallback() {

            private void loadIntoView() {
                final String local_url = htmlUrl;

                Logger.debug("DorlebexBannerPresenter", "view.load(" + local_url + ")");
                bannerView.load(local_url);
            }

            @Override
            public void onSuccess() {
                // If properties is null, htmlUrl keeps its earlier value. Before any successful
                // read that value is null, which takes the ERROR branch below.
                parseProperties();

                // An empty html url leaves the state as ERROR and pendingLoad is told it failed.
                if (TextUtils.isEmpty(htmlUrl)) {
                    Logger.error("DorlebexBanner | Dorlebex cannot load banner content. Configuration url is empty.");
                    state = BannerState.ERROR;
                    if (pendingLoad != null) {
                        pendingLoad.onFailed();
                        pendingLoad = null;
                    }
                    return;
                }

                // Polling starts only for a non-empty url; the error paths never schedule it.
                scheduleAliveCheck();

                loadIntoView();
            }

            @Override
            public void onFailure() {
                Logger.error("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                // ERROR still allows load(), but pendingLoad can only fire once both ready flags
                // are set.
                state = BannerState.ERROR;
                if (pendingLoad != null) {
                    pendingLoad.onFailed();
                    pendingLoad = null;
                }
            }
        });

    }

    /**
     * Reached only from pendingLoad.onReady. The state stays LOADING until the wrapper reports
     * back: success moves to LOADED and reports onPanelOpened, while failure moves to ERROR and
     * passes the error text to onItemSelected.
     */
    private void internalLoad(final HtmlViewWrapper html) {
        state = BannerState.LOADING;
        Logger.debug("DorlebexBannerPresenter", "internalLoad() | calling html.loadBanner, mProperties = " + properties);

        html.loadBanner(properties, new HtmlViewWrapper.LoadListener() {
            @Override
            public void onSuccess() {
                Logger.debug("DorlebexBannerPresenter", "internalLoad() | onSuccess()");
                state = BannerState.LOADED;

                if (bannerListener != null) {
                    bannerListener.onPanelOpened();
                }
            }

            @Override
            public void onError(final String errorString) {
                Logger.error("DorlebexBannerPresenter", "internalLoad() | error: = " + errorString);

                state = BannerState.ERROR;

                if (bannerListener != null) {
                    bannerListener.onItemSelected(errorString);
                }
            }
        });

    }

    /**
     * Posts a run 2000 ms later on a Handler bound to the calling thread's looper. Each run that
     * finds no alive signal calls check() and queues the next run until checkTries reaches 5.
     * Starting from 0, the calls go out at about 2, 4, 6, 8 and 10 seconds; the run at 12 seconds
     * finds checkTries at 5 and stops.
     */
    private void scheduleAliveCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!callbackAlive) {
                    if (checkTries < 5) {
                        Logger.debug("DorlebexBannerPresenter | calling check, try no. " + checkTries);
                        bannerView.invokeJavascript("check()", new HtmlViewWrapper.ResultListener() {
                            @Override
                            public void onResult(final String result) {
                                // Any non-empty result counts as alive. An empty or null one
                                // leaves the remaining tries to run.
                                if (!TextUtils.isEmpty(result)) {
                                    Logger.debug("DorlebexBannerPresenter | mDidGetCallbackAliveSignal = true");
                                    callbackAlive = true;
                                    checkReadyConditions();
                                }
                            }
                        });
                        // The counter rises and the next run is queued without waiting for this
                        // call's result. A result that arrives after the fifth try still sets the
                        // flag.
                        checkTries++;
                        scheduleAliveCheck();
                    }
                }
            }
        }, 2000);

    }

    /**
     * Called from load(), from a successful check() and from onViewReady, so pendingLoad fires on
     * whichever of these comes last. Clearing pendingLoad makes it fire at most once.
     */
    private void checkReadyConditions() {
        Logger.debug("DorlebexBannerPresenter | checkConditionsForBannerReady..");
        if (callbackAlive && viewReady) {

            Logger.debug("DorlebexBannerPresenter | checkConditionsForBannerReady 1");
            if (pendingLoad != null) {
                Logger.debug("DorlebexBannerPresenter | checkConditionsForBannerReady 2");

                pendingLoad.onReady();
                pendingLoad = null;
            }
        }
    }

    private void parseProperties() {
        if (properties != null) {
            // optString yields an empty string for a missing key, which loadBanner treats as an
            // error for html_url.
            styleId = properties.optString("style_id");
            htmlUrl = properties.optString("html_url");
        }
    }

    /**
     * Resets the state to CLOSED unconditionally, whatever state the banner was in, before the
     * style load starts.
     */
    public void init() {
        state = BannerState.CLOSED;
        Logger.debug("DorlebexBannerPresenter | banner init()");
        if (!SdkInitState.isInitialized()) {
            Logger.debug("DorlebexBannerPresenter | sdk not init yet, registering event.");
            // The check avoids a second registration when init() runs again before the SDK is
            // ready.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            return;
        }

        loadBanner();
    }

    public void setBannerListener(final PanelEventListener listener) {
        bannerListener = listener;
    }

    /**
     * Main load method to trigger load of banner view, does nothing if the SDK was not initialized yet.
     *
     * @param mHtml
     */
    public void load(final HtmlViewWrapper mHtml) {
        Logger.debug("DorlebexBannerPresenter | Load 3");
        if (!SdkInitState.isInitialized()) {
            Logger.debug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Load 4");
        // Rejects SHOWING, LOADING and LOADED in turn, so only CLOSED, ERROR and HIDDEN reach the
        // pending-load setup.
        if (state == BannerState.SHOWING) {
            Logger.debug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Load 5");
        if (state == BannerState.LOADING) {
            Logger.debug("DorlebexBanner | Dorlebex banner already loading, please wait.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Load 6");
        if (state == BannerState.LOADED) {
            Logger.debug("DorlebexBanner | Dorlebex banner already loaded, no need to load again.");
            return;
        }

        Logger.debug("DorlebexBannerPresenter | Load 0");

        // pendingLoad runs the load once ready conditions are met, now if they already are.
        pendingLoad = new ReadyListener() {

            @Override
            public void onReady() {
                Logger.debug("DorlebexBannerPresenter | Load 1");
                internalLoad(mHtml);
            }

            @Override
            public void onFailed() {
                Logger.debug("DorlebexBannerPresenter | Load 2");

                // The same fixed message is reported whether the style failed to load or the html
                // url was empty.
                if (bannerListener != null) {
                    bannerListener.onItemSelected("DorlebexBanner | Dorlebex cannot load banner content. Style parsing failed.");
                }
            }
        };

        Logger.debug("DorlebexBannerPresenter | Load 7");
        // If both flags are already true, for example after an earlier load, internalLoad runs at
        // once within this call.
        checkReadyConditions();

    }

    /**
     * Forwards to the listener's onPanelClosed when a listener is set.
     */
    protected void notifyLoaded() {
        if (bannerListener != null) {
            bannerListener.onPanelClosed();
        }
    }

    /**
     * Main show method to trigger show of banner view after it was load, must verify view is loaded
     * before show will invoke.
     *
     * @param mHtml
     */
    public void show(final HtmlViewWrapper mHtml) {
        Logger.debug("DorlebexBannerPresenter | Show 0");
        if (!SdkInitState.isInitialized()) {
            Logger.debug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Show 1");

        if (state == BannerState.ERROR) {
            Logger.debug("Cannot show banner, banner is in ERROR state.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Show 2");

        if (state == BannerState.CLOSED) {
            Logger.debug("DorlebexBanner | Dorlebex banner not loaded, please load before showing.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Show 3");

        if (state == BannerState.LOADING) {
            Logger.debug("DorlebexBanner | Dorlebex banner is still loading, please wait for load to finish.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Show 4");

        if (state == BannerState.SHOWING) {
            Logger.debug("DorlebexBanner | Dorlebex banner is showing, please close banner before loading another one.");
            return;
        }
        Logger.debug("DorlebexBannerPresenter | Show 5");

        // The state changes only inside the ShowListener. On error it becomes ERROR, after which
        // load() must run again before show() proceeds.
        mHtml.showBanner(new HtmlViewWrapper.ShowListener() {
            @Override
            public void onSuccess() {
                Logger.debug("DorlebexBannerPresenter | Show onSuccess()");
                mHtml.notifyWidgetShown(PlayerSession.WIDGET_TYPE_BANNER.getValue());

                state = BannerState.SHOWING;

                bannerView.onBannerShown();

                // Records a widget-view event tagged with the styleId read in parseProperties. The
                // styleId is empty when the stored properties lack that key.
                EventManager.getInstance(activity).fillEventParams(
                        activity,
                        PlayerSession.WIDGET_TYPE_BANNER.getValue(),
                        styleId,
                        EventManager.defaultLogLevel,
                        "Sponsored Content",
                        "Widget View",
                        "Banner View");
            }

            @Override
            public void onError(final String error) {
                Logger.error("DorlebexBannerPresenter | Show onError: " + error);
                state = BannerState.ERROR;

            }
        });

    }

    public HtmlViewCallback getHtmlCallback() {
        if (htmlCallback == null) {
            htmlCallback = new HtmlViewCallback() {

                @Override
                public void onHtmlFinishedLoading() {
                    super.onHtmlFinishedLoading();
                    Logger.debug("DorlebexBanner | IOnHtmlWebViewInterface | onHtmlFinishedLoading()");
                }

                @Override
                public void onClose() {
                    super.onClose();
                    // HIDDEN lets show() run again without reloading. The listener is told through
                    // onPanelShown.
                    state = BannerState.HIDDEN;
                    bannerView.onBannerHidden();
                    if (bannerListener != null) {
                        bannerListener.onPanelShown();
                    }
                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    Logger.debug("DorlebexBanner | IOnHtmlWebViewInterface | onViewReady()");

                    // One of the two ready flags; the other is callbackAlive, set by the check()
                    // polling.
                    viewReady = true;
                    checkReadyConditions();
                }

                @Override
                public void onErrorReceived() {
                    super.onErrorReceived();
                    // A JS error moves to ERROR from any state, including SHOWING, and is reported
                    // through onItemSelected.
                    state = BannerState.ERROR;
                    if (bannerListener != null) {
                        bannerListener.onItemSelected("Unknown JS Error.");
                    }
                    Logger.debug("DorlebexBanner | IOnHtmlWebViewInterface | onErrorReceived()");
                }
            };
        }

        return htmlCallback;
    }

    /**
     * Only asks the wrapper to hide the banner. The state stays SHOWING until the HTML side calls
     * onClose on the callback from getHtmlCallback().
     */
    public void hide(final HtmlViewWrapper mHtml) {
        if (!SdkInitState.isInitialized()) {
            Logger.debug("DorlebexBanner | Dorlebex banner not loaded, please call method only after sdk init.");
            return;
        }

        if (state != BannerState.SHOWING) {
            Logger.debug("DorlebexBanner | Dorlebex banner not shown, there is nothing to hide.");
            return;
        }
        mHtml.notifyWidgetHidden(PlayerSession.WIDGET_TYPE_BANNER.getValue());

        mHtml.hideBanner();
    }

    /**
     * Called from EventBus after the SDK init finishes, retries the banner init cycle.
     *
     * @param event of type AdEvent.
     */
    @Subscribe
    public void onHandleEvent(final AdEvent event) {
        // Unregisters before calling init(), so later AdEvents are not handled. Other event types
        // are ignored and keep the subscription alive.
        if (event.getEventType() == AdEvent.EventType.INIT_SDK) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            Logger.debug("DorlebexBanner | Dorlebex wasn't init when presenter was built. calling init() from eventbus after sdk init");

            init();
        }
    }

}
