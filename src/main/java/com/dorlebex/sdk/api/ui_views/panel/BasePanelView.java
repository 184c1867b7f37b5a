/*
 * Builds an overlay panel that slides in from a chosen screen side, with a toggle button, a bottom
 * bar holding a parental lock icon, a second icon and a label, and content items supplied by
 * subclasses. The constructor reads the JSON config and then calls init, which builds the views,
 * creates the content loader and runs the first slide to the closed position. The end of that
 * slide starts a content load, and the first load that returns items shows the button and may
 * schedule automatic opening. Opening and closing come from the button, from setPosition and from
 * delayed runnables on one main-thread handler, and every transition shares the animating and
 * panelState fields. Subclasses fill in the layout, the item display and the load hooks through
 * the abstract methods. The lifecycle listener hears onFinished after the first button animation,
 * onPaused after each open and onStarted after each close.
 */
package com.dorlebex.sdk.api.ui_views.panel;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.events.EventManager;
import com.dorlebex.events.EventParameters;
import com.dorlebex.sdk.api.SdkStatus;
import com.dorlebex.sdk.api.content.ContentItem;
import com.dorlebex.sdk.api.content.ContentResponse;
import com.dorlebex.sdk.api.dialogs.ParentalLockHelper;
import com.dorlebex.sdk.api.dialogs.PositionDialog;
import com.dorlebex.sdk.api.general.ContentLoader;
import com.dorlebex.sdk.api.general.assets.StyleAssetLoader;
import com.dorlebex.sdk.api.general.b.ViewAnimations;
import com.dorlebex.sdk.api.general.enums.PlayerSession;
import com.dorlebex.sdk.api.general.util.CookieScope;
import com.dorlebex.sdk.api.general.util.CookieStore;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.DisplayUtils;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.playback.LifecycleListener;
import com.dorlebex.sdk.api.ui_views.interstitial.InterstitialView;
import com.dorlebex.sdk.api.ui_views.one_item_view.OneItemView;
import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;
import com.dorlebex.sdk.api.ui_views.graphics.ShadowView;
import com.dorlebex.sdk.api.InterstitialConstants;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BasePanelView extends RelativeLayout {

    private static final String TAG = "a";

    /**
     * Created lazily by getStaticHandler on the main looper. Every delayed auto-open and
     * auto-close runnable is posted here, so clearing its callbacks cancels them all.
     */
    protected DeviceUtils.UiHandler handler;

    /**
     * Logical state of the panel; it changes only when an open or close slide ends, not when it
     * starts.
     */
    public static enum PanelState {OPEN, CLOSED}

    /**
     * Holds panelLayout and the button, and is passed with panelLayout to every slide animation.
     */
    protected RelativeLayout panelContainer;

    /**
     * Created in readConfig only when lounchInterstitialOnOpen is 1 and the context is an
     * Activity; otherwise it stays null and the button callback shows nothing.
     */
    protected InterstitialView interstitial;

    protected Side panelPosition = Side.BOTTOM;
    protected Alignment panelAlignment = Alignment.START;

    protected ShadowView adapter;
    protected RelativeLayout panelLayout;

    protected ContentLoader contentManager;

    /**
     * Content from the most recent load that returned items; an empty or failed load leaves it
     * unchanged.
     */
    protected ArrayList<ContentItem> items = new ArrayList<ContentItem>();

    protected PanelState panelState = PanelState.CLOSED;

    /**
     * While animating is true, openPanel and closePanel do nothing. animateIn sets it and the end
     * of the button scale-in clears it, so the panel cannot be toggled before its first content
     * load completes; openPanel's slide sets and clears it the same way.
     */
    protected boolean animating, visible = true, initialized = false;

    public PanelButtonView panelButton;
    protected TextView labelView;

    /**
     * Time of the last touch that cleared pending callbacks; it starts at 0, so the first touch
     * always clears them.
     */
    private long lastTouchTime = 0;

    protected RelativeLayout bottomBar;

    public OneItemView oneItemView;

    public AssetView lockIcon, dorlebexIcon;

    protected String closedUrl = null, openedUrl = null;
    protected String defaultSponsoredUrl = null;
    protected String closeButtonBgUrl = null, closeButtonFrgUrl = null, openButtonBgUrl = null, openButtonFrgUrl = null;
    /**
     * Button side as a fraction of the shorter screen side; 0 keeps the button GONE.
     */
    protected float buttonScale = 0.15f;
    protected int panelColor = Color.WHITE;
    protected String labelText = "";
    protected int labelColor = Color.BLACK;

    /**
     * Auto-open timing from config, where -1 means unset. A negative openStartDelaySec disables
     * auto opening, an openEveryXHours of -1 removes the interval limit, and an openPeriodSec of 0
     * or less leaves an auto-opened panel open.
     */
    protected float openPeriodSec = -1f, openEveryXHours = -1f, openStartDelaySec = -1f;

    protected String styleId = null;
    /**
     * Stores the time of the last automatic open under fistTimeLastLounch, so the interval limit
     * persists across instances and restarts.
     */
    protected SharedPreferences prefs;
    protected JSONObject config;

    protected LifecycleListener listener;

    /**
     * True from the moment the lock dialog is opened until it is dismissed, so repeated taps
     * cannot open a second dialog.
     */
    protected boolean lockDialogShowing;

    /**
     * readConfig must run before init, because init sizes the button from buttonScale and colors
     * the panel from panelColor. Since init calls abstract methods from the constructor, subclass
     * overrides run before the subclass's own field initializers.
     */
    public BasePanelView(Context context, JSONObject jsonConfig) {
        super(context);

        this.config = jsonConfig;

        readConfig();
        init();
    }

    /**
     * Loads the panel button assets and shows the button with a scale animation.
     */
    private void loadSponsoredContent(final String value) {
        AssetFiles files = new AssetFiles();
        files.secondFile = StyleAssetLoader.getCachedFile(getContext(), closedUrl);
        files.firstFile = StyleAssetLoader.getCachedFile(getContext(), openedUrl);
        files.thirdFile = StyleAssetLoader.getCachedFile(getContext(), defaultSponsoredUrl);

        files.fourthFile = StyleAssetLoader.getCachedFile(getContext(), openButtonBgUrl);
        files.fifthFile = StyleAssetLoader.getCachedFile(getContext(), openButtonFrgUrl);
        files.sixthFile = StyleAssetLoader.getCachedFile(getContext(), closeButtonBgUrl);
        files.seventhFile = StyleAssetLoader.getCachedFile(getContext(), closeButtonFrgUrl);

        // onReady fires once the button has its assets. Only then is the panel marked initialized,
        // which stops later loads from calling this method again and lets reveal reposition the
        // panel.
        panelButton.show(files, new PanelButtonView.OnPanelReady() {

            @Override
            public void onReady() {

                initialized = true;

                // A 350 ms scale-in with no delay. Its end, not its start, clears animating, so
                // the panel cannot be opened while the button is still growing.
                ViewAnimations.scaleIn(panelButton, 350, 0, null, new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        panelButton.setPanelButtonState(PanelButtonView.PanelState.CLOSED);
                        requestFocus();
                        bringToFront();

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        animating = false;
                        requestFocus();
                        bringToFront();

                        panelState = PanelState.CLOSED;

                        // Auto opening is scheduled only when this view is visible; a panel hidden
                        // at this moment gets no auto-open timer from this path.
                        if (getVisibility() == View.VISIBLE) {
                            scheduleAutoOpen();
                        }

                        if (listener != null) {
                            // Reports that the initial appearance is complete, at the end of the
                            // first button animation.
                            listener.onFinished();
                        }


                        EventManager.getInstance(getContext()).logSimpleEvent(getContext(), PlayerSession.WIDGET_TYPE_PANEL.getValue(), styleId, EventManager.defaultLogLevel, "SDK", "Button View", "Panel Button View");


                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
            }
        });

    }

    /**
     * Open the panel view
     *
     * @param manually - true if the panel was opened by the user, false if opened automatically
     */
    private void openPanel(boolean manually) {
        // The call is ignored while another animation runs, when the panel is already open, or
        // when this view is not VISIBLE. The auto-open timer's openPanel(false) passes through the
        // same checks.
        if (!animating && panelState == PanelState.CLOSED && getVisibility() == View.VISIBLE) {

            EventParameters eParams = new EventParameters();
            // Open Type is logged as 1 for a user tap and 0 for an automatic open; Panel Type is
            // the ordinal of the current Side.
            if (manually) {
                eParams.addStringParam("Open Type", "1");
            } else {
                eParams.addStringParam("Open Type", "0");
            }
            eParams.addIntParam("Panel Type", panelPosition.ordinal());


            EventManager.getInstance(getContext()).logEventWithParams(getContext(), PlayerSession.WIDGET_TYPE_PANEL.getValue(), styleId, EventManager.defaultLogLevel, eParams, "Sponsored Content", "Widget View", "Panel View");

            // The lock state may have changed elsewhere since the icon was last drawn, so it is
            // read again before the panel slides in.
            setParentalLocIConkState(ParentalLockHelper.isLockEnabled(getContext()));

            if (panelContainer != null) {
                animating = true;
                ViewAnimations.slideIn(panelContainer, panelLayout, panelPosition, new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        panelButton.setPanelButtonState(PanelButtonView.PanelState.OPENED);
                        ViewAnimations.rotateAndPivot(panelButton, null);
                        // onPanelOpened runs at the start of the slide, while panelState is still
                        // CLOSED.
                        onPanelOpened();
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Clearing animating and switching to OPEN together at the end lets
                        // closePanel accept the next request; the listener is then told onPaused.
                        animating = false;
                        panelState = PanelState.OPEN;

                        if (listener != null) {
                            listener.onPaused();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
            }
        }
    }


    /// create the panel container and the panel layout

    private void createBottomBar() {

        panelContainer = new RelativeLayout(getContext());
        panelContainer.setBackgroundColor(Color.TRANSPARENT);
        panelContainer.setId(DeviceUtils.nextId());
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Overlay views are added before panelContainer, so in RelativeLayout's child order they
        // are drawn beneath it.
        addOverlayViews();

        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(panelContainer, lp1);

        panelLayout = new RelativeLayout(getContext());
        panelLayout.setId(DeviceUtils.nextId());
        panelLayout.setBackgroundColor(Color.WHITE);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        panelContainer.addView(panelLayout, lp);

        // The empty click listener makes panelLayout consume taps so they do not reach views
        // behind the panel. Sound effects are disabled so these swallowed taps make no click
        // sound.
        panelLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        panelLayout.setSoundEffectsEnabled(false);
    }

    /// create a button

    private void createPanelButton() {

        // Get the real screen dimensions
        Point screenDim = DeviceUtils.getRealScreenSize(getContext());

        // The button's size in pixels. For a 1080x1920 screen and the default 0.15, min(1080,
        // 1920) * 0.15 = 162.
        int wh = (int) (Math.min(screenDim.x, screenDim.y) * buttonScale);

        panelButton = new PanelButtonView(getContext(), panelPosition, wh, new PanelButtonView.OnPanelClosed() {

            @Override
            public void onClosed() {
                togglePanel();

                // launch interstitial on open
                if (panelState == PanelState.CLOSED && config != null && config.optInt("lounchInterstitialOnOpen", 0) == 1 && interstitial != null) {
                    // Reached only when panelState is still CLOSED after togglePanel. Because
                    // openPanel changes the state at the end of its slide, this holds right after
                    // an open starts and also when the open request was ignored, but not after a
                    // close starts.
                    interstitial.show();
                }


            }
        });

        // A scale of 0 hides the button entirely, and setPosition then keeps it hidden as well.
        if (buttonScale == 0) {
            panelButton.setVisibility(GONE);
        }

        panelButton.setId(DeviceUtils.nextId());

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        panelContainer.addView(panelButton, lp);
    }

    // create lock icon

    private void createLockIcon() {
        lockIcon = new AssetView(getContext());
        lockIcon.setId(DeviceUtils.nextId());

        lockIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // A second tap while the dialog is up is ignored. The flag is set only after the
                // 80 ms press animation, so taps inside that window still pass.
                if (lockDialogShowing) return;

                ViewAnimations.playPressInOut(arg0, 80, new ViewAnimations.AnimationCallbacks() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd() {

                        lockDialogShowing = true;

                        // show dialog
                        ParentalLockHelper.showLockDialog(getContext(), false, 0.5f, 0.5f, new ParentalLockHelper.Callback() {

                            // Both callbacks read the stored lock state again rather than using
                            // the argument, and only dismissal clears lockDialogShowing. The
                            // dialog is centered at (0.5, 0.5).
                            @Override
                            public void onDismissed() {
                                boolean isLocked = ParentalLockHelper.isLockEnabled(getContext());
                                setParentalLocIConkState(isLocked);
                                lockDialogShowing = false;
                            }

                            @Override
                            public void onStateChanged(boolean locked) {

                                boolean isLocked = ParentalLockHelper.isLockEnabled(getContext());
                                setParentalLocIConkState(isLocked);
                            }
                        });
                    }
                });
            }
        };

        lockIcon.setOnClickListener(listener);

        // add view
        lockIcon.setId(DeviceUtils.nextId());

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pinned to the right end of the bottom bar; the label's LEFT_OF rule depends on this.
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        bottomBar.addView(lockIcon, lp);

        // Draws the initial locked or unlocked image; bottomBar must already exist, which
        // createLayout ensures.
        setParentalLocIConkState(ParentalLockHelper.isLockEnabled(getContext()));
    }

    // create dorlebex icon

    private void createDorlebexIcon() {
        dorlebexIcon = new AssetView(getContext());
        dorlebexIcon.setId(DeviceUtils.nextId());

        dorlebexIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                ViewAnimations.playPressInOut(v, 80, new ViewAnimations.AnimationCallbacks() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onEnd() {

                        // The dialog is anchored at half of each of the two display dimensions, so
                        // dimensions of 1080 and 1920 give the point (540, 960).
                        int x = (int) (DisplayUtils.getDisplayDimension(getContext(), true) * 0.5f);
                        int y = (int) (DisplayUtils.getDisplayDimension(getContext(), false) * 0.5f);
                        int[] point = new int[]{x, y};

                        PositionDialog dialog = new PositionDialog(getContext(), point);
                        dialog.show();
                    }
                });
            }
        };

        dorlebexIcon.setOnClickListener(listener);

        // add to layout
        dorlebexIcon.setId(DeviceUtils.nextId());

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(CENTER_VERTICAL);

        // A 1 dp left margin. With no horizontal rule, the icon sits at the bar's left edge,
        // opposite the lock icon.
        lp2.setMargins(DeviceUtils.dpToPx(getContext(), 1), 0, 0, 0);
        bottomBar.addView(dorlebexIcon, lp2);


        // The icon image is the cached copy of the config's dorlebexIcon URL.
        dorlebexIcon.loadFile(StyleAssetLoader.getCachedFile(getContext(), config.optString("dorlebexIcon")), null);
    }

    // show the locked or unlocked lock icon

    private void setParentalLocIConkState(boolean locked) {

        // Chooses btnLockUrl or btnUnlockUrl from config and loads its cached file; lockIcon must
        // already be created.
        if (locked) {
            lockIcon.loadFile(StyleAssetLoader.getCachedFile(getContext(), config.optString("btnLockUrl")), null);
        } else {
            lockIcon.loadFile(StyleAssetLoader.getCachedFile(getContext(), config.optString("btnUnlockUrl")), null);

        }

    }

    // open or close panel

    private void togglePanel() {

        // Any state other than OPEN, including a slide that is still running, goes to
        // openPanel(true), which then applies its own checks.
        if (panelState == PanelState.OPEN) {
            closePanel();
        } else {
            openPanel(true);
        }

    }

    // update the layout and slide the panel out if it is closed

    private void reveal() {

        // updateLayout always runs so that a new side or alignment takes effect. The zero-duration
        // slide runs only after the button is ready and while the panel is closed, snapping it to
        // the closed position for the new side.
        updateLayout();

        if (initialized && panelState == PanelState.CLOSED) {

            ViewAnimations.slideOut(panelContainer, 0, panelLayout, panelPosition, null);

            requestFocus();
            bringToFront();
        }
    }

    // animate in

    private void animateIn() {
        // Applies panelColor again now that panelLayout and the button exist.
        setPanelColor(panelColor);
        panelState = PanelState.CLOSED;

        animating = true;

        // Deferred until layout is ready, then the panel is slid to its closed position instantly
        // (0 ms).
        DeviceUtils.addLayoutListener(this, new DeviceUtils.OnLayoutCallback() {

            @Override
            public void onLayoutReady() {

                ViewAnimations.slideOut(panelContainer, 0, panelLayout, panelPosition, new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        ViewAnimations.rotateIn(panelButton, null);

                        requestFocus();
                        bringToFront();

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Items are cleared and the first load is started only once the panel is
                        // closed. contentManager must exist here, which is why init creates it
                        // before animateIn.
                        clearItems();
                        onPanelStateChanged();
                        contentManager.loadContent(getContext(), PlayerSession.WIDGET_TYPE_PANEL.getValue(), styleId);
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
            }
        });

    }

    // Schedule auto open

    private void scheduleAutoOpen() {

        // lastLaunch is read when the timer is scheduled, not when the runnable fires.
        final long lastLaunch = prefs.getLong("fistTimeLastLounch", -1);
        // Nothing is scheduled when openStartDelaySec is negative; for example, 2.5 seconds posts
        // the check after 2500 ms.
        if (openStartDelaySec >= 0 && getVisibility() == VISIBLE) {
            getStaticHandler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Opens when no interval is set, on the first ever launch, or once the
                    // interval has passed. With openEveryXHours 24 and lastLaunch T, it opens only
                    // once the current time is at least T + 86,400,000 ms.
                    if (openEveryXHours == -1 || lastLaunch == -1 || (lastLaunch + openEveryXHours * 3600000) <= System.currentTimeMillis()) {
                        openPanel(false);

                        // The launch time is recorded even when openPanel ignored the request
                        // because the panel was animating, open or not visible.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("fistTimeLastLounch", System.currentTimeMillis());
                        editor.apply();

                        // The auto-close runs openPeriodSec later, for example 5000 ms for 5 s.
                        // closePanel drops it if the panel is not OPEN or is still animating at
                        // that time.
                        if (openPeriodSec > 0) {
                            getStaticHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closePanel();
                                }
                            }, (long) (openPeriodSec * 1000));
                        }
                    }

                }
            }, (long) (openStartDelaySec * 1000));
        }
    }

    //// read config

    protected void readConfig() {

        // Each URL field stays null when its key is missing from the config.
        styleId = config.optString("style_id", null);

        closedUrl = config.optString("btnClosedUrl", null);
        openedUrl = config.optString("btnOpenedUrl", null);
        defaultSponsoredUrl = config.optString("btnOpenDefaultSponsoredUrl", null);
        buttonScale = (float) config.optDouble("btnScaleSize", 0.150f);

        labelText = config.optString("labelText", "");

        openPeriodSec = (float) config.optDouble("flOpenPeriodSec", -1f);
        openStartDelaySec = (float) config.optDouble("flOpenStartDelaySec", -1f);
        openEveryXHours = (float) config.optDouble("flOpenEveryXhoursTF", -1f);

        closeButtonBgUrl = config.optString("panelCloseButtonBgImageURL", null);
        closeButtonFrgUrl = config.optString("panelCloseButtonFrgImageURL", null);
        openButtonBgUrl = config.optString("panelOpenButtonBgImageURL", null);
        openButtonFrgUrl = config.optString("panelOpenButtonFrgImageURL", null);

        // An unparsable color string falls back to white for the panel and black for the label,
        // matching the defaults.
        try {
            panelColor = Color.parseColor(config.optString("panelBgClr", "#FFFFFF"));
        } catch (Exception e) {
            panelColor = Color.WHITE;
        }

        try {
            labelColor = Color.parseColor(config.optString("labelColor", "#000000"));
        } catch (Exception e) {
            labelColor = Color.BLACK;
        }

        // Every BasePanelView uses this same preferences file, so the auto-open interval is
        // tracked across instances.
        prefs = getContext().getSharedPreferences(
                "panel_shared_pref", Context.MODE_PRIVATE);

        // The interstitial needs an Activity; with any other context it is not created. The early
        // return is harmless because nothing in readConfig follows this block.
        if (config.optInt("lounchInterstitialOnOpen", 0) == 1) {

            Context context = getContext();
            if (context == null || ((context instanceof Activity)) == false) {
                Logger.debug("Context is null or not an Activity");
                return;
            }

            if (interstitial == null) {
                interstitial = new InterstitialView((Activity) context, InterstitialConstants.AdType.INTERSTITIAL);
            }

        }

    }

    /**
     * Sets the side and alignment of the Panel View
     */
    public void setPosition(final Side position, final Alignment alignment) {

        // Nothing changes until the SDK reports ready.
        if (SdkStatus.isReady()) {
            panelPosition = position;
            panelAlignment = alignment;
            panelButton.setPanelType(panelPosition);

            reveal();

            // Alignment NONE makes the button INVISIBLE, keeping its space. Other alignments show
            // it unless buttonScale is 0, in which case it stays GONE.
            if (panelAlignment == Alignment.NONE) {
                panelButton.setVisibility(View.INVISIBLE);
            } else if (buttonScale != 0) {
                panelButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Initialize the Panel Views
     */
    protected void init() {

        // Order matters. createBottomBar comes first because createPanelButton adds the button to
        // panelContainer and createLayout adds the bar to panelLayout. contentManager must exist
        // before animateIn's slide ends and calls loadContent.
        createBottomBar();
        createPanelButton();
        initContent();
        createLayout();
        updateLayout();
        createContentManager();
        animateIn();

    }

    /**
     * Called from init after the button exists and before createLayout.
     */
    protected abstract void initContent();


    protected abstract void updateLayout();

    /**
     * Called from createBottomBar before panelContainer is added, so these views sit below the
     * panel.
     */
    protected abstract void addOverlayViews();


    /**
     * Called when the first closing slide ends, and at the start of each later close.
     */
    protected abstract void onPanelStateChanged();

    /**
     * Called for every completed load, before the response is inspected, even when it is null or
     * empty.
     */
    protected abstract void onLoadFinished();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFailed();

    /**
     * Called before the first load and before each non-empty response is applied.
     */
    protected abstract void clearItems();

    /**
     * Called at the end of each close slide, before panelState becomes CLOSED.
     */
    protected abstract void onPanelClosed();

    /**
     * Called at the start of each open slide.
     */
    protected abstract void onPanelOpened();

    /**
     * The current State of the panel
     */
    public PanelState getPanelViewState() {
        return panelState;
    }

    /**
     * Getter for Static Handler
     */
    protected DeviceUtils.UiHandler getStaticHandler() {

        // Created once on the main looper, so the runnables posted here run on the UI thread.
        if (handler == null) {
            handler = new DeviceUtils.UiHandler(Looper.getMainLooper());

        }
        return handler;
    }

    /**
     * Creates the bottom bar with the lock icon, the Dorlebex icon and the label
     */
    protected void createLayout() {
        bottomBar = new RelativeLayout(getContext());
        bottomBar.setId(DeviceUtils.nextId());

        LayoutParams llp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int marger = DeviceUtils.dpToPx(getContext(), 3);
        llp2.setMargins(marger, 0, marger, marger);
        panelLayout.addView(bottomBar, llp2);

        createLockIcon();
        createDorlebexIcon();

        // Icon size in pixels is 70 times the display scale factor, for example 140 px at a factor
        // of 2. The icons' layout params exist only after createLockIcon and createDorlebexIcon
        // have added them to the bar.
        final int panelHeight = (int) (70 * DisplayUtils.getScaleFactor(getContext()));

        LayoutParams lp2 = (LayoutParams) lockIcon.getLayoutParams();
        lp2.width = panelHeight;
        lp2.height = panelHeight;

        LayoutParams lp3 = (LayoutParams) dorlebexIcon.getLayoutParams();
        lp3.width = panelHeight;
        lp3.height = panelHeight;

        labelView = new TextView(getContext());
        labelView.setText(labelText);
        labelView.setTextColor(labelColor);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The label is one line, truncated with an ellipsis at the end when it does not fit
        // between the icons.
        labelView.setLines(1);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setGravity(Gravity.LEFT | Gravity.BOTTOM);

        labelView.setShadowLayer(3, 2, 2, Color.parseColor("#44000000"));


        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label sits between the Dorlebex icon and the lock icon and aligns with the bottom of
        // the Dorlebex icon. The icons must be added first so that their IDs exist.
        lp.addRule(ALIGN_BOTTOM, dorlebexIcon.getId());
        lp.addRule(LEFT_OF, lockIcon.getId());
        lp.addRule(RIGHT_OF, dorlebexIcon.getId());
        lp.setMargins(DeviceUtils.dpToPx(getContext(), 3), 0, DeviceUtils.dpToPx(getContext(), 4), 0);
        bottomBar.addView(labelView, lp);


    }

    /**
     * This method initialized the contentManager and
     * defines the callbacks for request calls.
     */
    protected void createContentManager() {

        contentManager = new ContentLoader(new ContentLoader.LoadListener() {

            @Override
            public void onStarted() {
                onLoadStarted();
            }

            @Override
            public void onLoaded(ContentResponse response) {
                onLoadFinished();

                // Only a response with items resets the panel's widget cookie and replaces the
                // content; an empty response leaves the current items on screen.
                if (response != null && response.hasItems()) {
                    CookieStore.resetCookie(getContext(), PlayerSession.WIDGET_TYPE_PANEL.getValue(), CookieScope.WIDGET);
                }

                if (response != null && response.hasItems()) {
                    // Both items and the subclass views are cleared before the new list is added.
                    // The subclass receives the same list object that this class holds.
                    items.clear();

                    clearItems();

                    items.addAll(response.getItems());

                    setContentAndRefresh(items);

                    // The first load with items triggers the button setup. Until one arrives, the
                    // animating flag set by animateIn stays set.
                    if (!initialized) {
                        loadSponsoredContent(null);
                    }
                }
            }

            @Override
            public void onFailed() {
                onLoadFailed();
            }
        });
    }

    protected abstract void setContentAndRefresh(ArrayList<ContentItem> contentItems);
    
    /**
     * Method to close the panel
     */
    public void closePanel() {

        // Besides SDK readiness, a close needs the panel fully OPEN with no animation running. Any
        // other call, including a timed auto-close, is dropped.
        if (!SdkStatus.isReady()) return;

        if (animating || panelState != PanelState.OPEN || panelContainer == null) return;

        ViewAnimations.slideOut(panelContainer, 200, panelLayout, panelPosition, new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                ViewAnimations.rotateIn(panelButton, null);

                // The reload starts as the slide begins, so fresh content is requested each time
                // the panel closes.
                onPanelStateChanged();

                contentManager.loadContent(getContext(), PlayerSession.WIDGET_TYPE_PANEL.getValue(), styleId);


            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                // panelState flips to CLOSED only after onPanelClosed, and then the listener hears
                // onStarted.
                panelButton.setPanelButtonState(PanelButtonView.PanelState.CLOSED);
                animating = false;
                onPanelClosed();
                panelState = PanelState.CLOSED;
                if (listener != null) {
                    listener.onStarted();
                }

            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    /**
     * Set the parent listener for Panel View Callbacks
     */
    public void setOnPanelViewEventListener(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending auto-open and auto-close runnables so none runs after the view leaves
        // the window.
        getStaticHandler().removeCallbacksAndMessages(null);

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // At most once per second, a touch on the panel or its children cancels every pending
        // runnable, which stops a scheduled auto open or close. For touches at 5000 ms and 5600
        // ms, only the first clears. The event itself is passed on unchanged.
        if (System.currentTimeMillis() - lastTouchTime > 1000) {
            lastTouchTime = System.currentTimeMillis();

            getStaticHandler().removeCallbacksAndMessages(null);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding the panel, whether GONE or INVISIBLE, cancels pending auto-open and auto-close
        // runnables; becoming visible again does not reschedule them.
        if (SdkStatus.isReady() && visibility != View.VISIBLE && !isInEditMode()) {
            if (visibility == View.GONE) {
                getStaticHandler().removeCallbacksAndMessages(null);
            } else if (visibility == View.INVISIBLE) {
                getStaticHandler().removeCallbacksAndMessages(null);
            }
        }

        visible = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        visible = hasWindowFocus ? true : false;

    }

    /**
     * Method used to set the Enable/Disable
     * state of Panel View
     */
    public abstract void setPanelEnabled(boolean value);

    /**
     * Setter for Panel Color
     */
    public void setPanelColor(int color) {

        // A color of 0 (Color.TRANSPARENT) keeps the previous panelColor, which is still applied
        // again. The null checks allow calls before the views exist.
        if (color != 0) {
            panelColor = color;
        }

        if (panelLayout != null) {
            panelLayout.setBackgroundColor(panelColor);
        }

        if (panelButton != null) {
            panelButton.setBaseColor(panelColor);
        }
    }
}
