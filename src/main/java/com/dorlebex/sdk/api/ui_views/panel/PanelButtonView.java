/*
 * Builds a square control from four stacked, centered AssetViews: a top button and icon and a
 * bottom button and icon. show() fills them through one of two chains of asset loads, chosen by
 * AssetFiles.hasAnyFile(). Each step of a chain starts in the previous step's callback, and the
 * chain ends with OnPanelReady.onReady. setPanelButtonState() then switches which pair is visible
 * for an open or closed panel, while setBaseColor() and setPanelType() restyle the ArrowDrawable
 * instances already created. A tap plays a rotate animation after 180 ms and calls
 * OnPanelClosed.onClosed when the animation ends.
 */
package com.dorlebex.sdk.api.ui_views.panel;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorlebex.sdk.api.general.b.ViewAnimations;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.ui_views.graphics.ArrowDrawable;
import com.dorlebex.sdk.api.ui_views.graphics.ArrowDrawable.ArrowState;
import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;

/**
 * Panel button view, holds the open/close buttons, their asset icons and animations.
 */
public class PanelButtonView extends RelativeLayout {

    public interface OnPanelClosed {
        public void onClosed();
    }

    public interface OnPanelReady {
        public void onReady();
    }

    public enum PanelState {
        OPENED, CLOSED
    }

    // Close arrow drawable - in open state
    private ArrowDrawable closeAnimator;

    /**
     * Shared by bottomButton and bottomIcon, so both fill the same centered square.
     */
    private RelativeLayout.LayoutParams bottomParams;

    private AssetView bottomButton;

    // Image asset icon for the bottom button
    private AssetView bottomIcon;

    /**
     * Arrow drawables of the bottom chain. They are created only by loadBottomAnimations and
     * always placed for Side.BOTTOM.
     */
    private ArrowDrawable bottomCloseAnimator;

    private ArrowDrawable bottomOpenAnimator;

    // handler for UI thread
    private DeviceUtils.UiHandler handler = new DeviceUtils.UiHandler(Looper.getMainLooper());

    /**
     * Notified when the click animation ends.
     */
    private OnPanelClosed listener;

    // Open arrow drawable - in closed state
    private ArrowDrawable openAnimator;

    /**
     * Edge length in pixels of every child. A value of 0 makes initViews compute it from the
     * screen.
     */
    private int panelSize = 0;

    private Side panelType;

    // Layout params for the top button and icon
    private RelativeLayout.LayoutParams topParams;

    private AssetView topButton;

    // Image asset icon for the top button
    private AssetView topIcon;

    /**
     * Fill color for arrows created later; setBaseColor also recolors the ones that already exist.
     */
    private int baseColor = -1;

    // button states
    private boolean isTopPanel = true;

    /**
     ***************************************************
     * Initializes the view with desired panel type and button size
     * 
     * @param context
     * @param listener
     */
    public PanelButtonView(final Context context, final Side panelType, final int boxSize,
            final OnPanelClosed listener) {
        // A boxSize of 0 lets initViews size the buttons from the screen.
        super(context);
        panelSize = boxSize;
        this.panelType = panelType;
        this.listener = listener;
        initViews();
    }

    /**
     ***************************************************
     * Initializes views, calculates if size is not requested
     */
    private void initViews() {
        // On a 1080x1920 screen, for example, the shortest side is 1080 and the size becomes
        // (int)(1080 * 0.15f) = 162 pixels.
        if (panelSize == 0) {
            final Point screenSize = DeviceUtils.getRealScreenSize(getContext());
            final int screenShortestSide = Math.min(screenSize.x, screenSize.y);
            panelSize = (int) (screenShortestSide * 0.15f);
        }
        topParams = new RelativeLayout.LayoutParams(panelSize, panelSize);
        topParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomParams = new RelativeLayout.LayoutParams(panelSize, panelSize);
        bottomParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Create buttons
        topButton = new AssetView(getContext());
        // All four children start INVISIBLE, so nothing shows until the assets load and
        // setPanelButtonState picks a pair.
        topButton.setVisibility(View.INVISIBLE);

        topIcon = new AssetView(getContext());
        topIcon.setVisibility(View.INVISIBLE);

        bottomButton = new AssetView(getContext());
        bottomButton.setVisibility(View.INVISIBLE);

        bottomIcon = new AssetView(getContext());
        bottomIcon.setVisibility(View.INVISIBLE);

        // The bottom pair is added first, so the later top pair draws above it where they overlap.
        addView(bottomButton, bottomParams);
        addView(bottomIcon, bottomParams);
        addView(topButton, topParams);
        addView(topIcon, topParams);
        // Clicks go to the whole layout rather than to single children, so the view passed to the
        // animation is this layout.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The delay runs through the main-looper handler, so the animation starts on the
                // UI thread 180 ms after the tap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playClickAnimation(view);
                    }
                }, 180);

            }
        });
    }

    /**
     ***************************************************
     * Play close panel animation
     * 
     * @param view
     */
    private void playClickAnimation(final View view) {

        // This local listener shadows the field, which is why the field is reached as
        // PanelButtonView.this.listener below.
        final Animator.AnimatorListener listener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator arg0) {
            }

            @Override
            public void onAnimationEnd(final Animator arg0) {
                // Only the end of the animation reports onClosed; the cancel, repeat and start
                // callbacks do nothing.
                if (PanelButtonView.this.listener != null) {
                    PanelButtonView.this.listener.onClosed();
                }
            }

            @Override
            public void onAnimationRepeat(final Animator arg0) {
            }

            @Override
            public void onAnimationStart(final Animator arg0) {
            }
        };

        ViewAnimations.rotateFromEdge(view, panelType, listener);
    }

    /**
     ***************************************************
     * Update arrow rotation according to the panel type
     */
    private void updateArrowRotation() {
        // Updates the Arrow rotation
        if (!isTopPanel) {
            // Applies only to the bottom chain. For TOP both buttons turn 180 degrees, for BOTTOM
            // they go back to 0, and any other side keeps its rotation. The top chain's rotation
            // is never changed here.
            switch (panelType) {
                case TOP:
                    topButton.setRotation(180);
                    bottomButton.setRotation(180);
                    break;
                case BOTTOM:
                    topButton.setRotation(0);
                    bottomButton.setRotation(0);
                    break;
            }
        }
        // postInvalidate queues a redraw and may be called from any thread.
        postInvalidate();
    }

    /**
     ***************************************************
     * Loads top animations and asset icons - open/close arrows
     * 
     * @param files
     * @param eventListener
     */
    private void loadTopAnimations(final AssetFiles files, final OnPanelReady eventListener) {
        // Top-chain arrows are placed by panelType, so setPanelType can move them later.
        openAnimator = new ArrowDrawable(getContext(), panelType, ArrowState.OPEN_VIEW);

        openAnimator.setFillColor(baseColor);
        closeAnimator = new ArrowDrawable(getContext(), panelType, ArrowState.CLOSE_VIEW);

        closeAnimator.setFillColor(baseColor);

        // Hide all components
        topButton.setVisibility(View.GONE);
        // Only topButton becomes GONE; setPanelButtonState later makes it VISIBLE again.
        bottomButton.setVisibility(View.INVISIBLE);
        topIcon.setVisibility(View.INVISIBLE);
        bottomIcon.setVisibility(View.INVISIBLE);

        // The first step loads firstFile with the open arrow. If that succeeds, the thirdFile icon
        // is skipped and the chain goes straight to secondFile.
        topButton.loadAsset(files.firstFile, openAnimator, new AssetView.AssetLoadListener() {
            @Override
            public void onAssetLoaded(final boolean didLoadAnimations) {
                // NOT successful loading animations
                if (!didLoadAnimations) {
                    // When the animations fail, thirdFile is tried as a plain image with no
                    // drawable attached.
                    topIcon.loadAsset(files.thirdFile, null, new AssetView.AssetLoadListener() {
                        @Override
                        public void onAssetLoaded(final boolean didSetImage) {
                            // If loading the image icon successes -> top icon isn't the arrow
                            if (didSetImage) {
                                // A loaded image takes the arrow's place, so the open arrow is
                                // hidden.
                                openAnimator.setArrowVisible(false);
                            } else {
                                topIcon.setVisibility(View.INVISIBLE);
                            }

                            // Both branches end by loading secondFile on bottomIcon with the close
                            // arrow and then calling onReady, whatever didSetImage reports.
                            bottomIcon.loadAsset(files.secondFile, closeAnimator,
                                    new AssetView.AssetLoadListener() {
                                        @Override
                                        public void onAssetLoaded(final boolean didSetImage) {
                                            if (eventListener != null) {
                                                eventListener.onReady();
                                            }
                                        }
                                    });
                        }
                    });
                } else {
                    bottomIcon.loadAsset(files.secondFile, closeAnimator,
                            new AssetView.AssetLoadListener() {
                                @Override
                                public void onAssetLoaded(final boolean didSetImage) {
                                    if (eventListener != null) {
                                        eventListener.onReady();
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     ***************************************************
     * Loads bottom animations and asset icons - open/close arrows
     * 
     * @param files
     * @param eventListener
     */
    private void loadBottomAnimations(final AssetFiles files, final OnPanelReady eventListener) {
        // Bottom-chain arrows are fixed to Side.BOTTOM and start hidden. Each one becomes visible
        // only if its matching image asset fails to load.
        bottomOpenAnimator = new ArrowDrawable(getContext(), Side.BOTTOM,
                ArrowState.OPEN_VIEW);

        bottomOpenAnimator.setFillColor(baseColor);
        bottomOpenAnimator.setArrowVisible(false);
        bottomCloseAnimator = new ArrowDrawable(getContext(), Side.BOTTOM,
                ArrowState.CLOSE_VIEW);

        bottomCloseAnimator.setFillColor(baseColor);
        bottomCloseAnimator.setArrowVisible(false);
        // Four loads run strictly in sequence: the fifthFile icon, the fourthFile button, the
        // seventhFile icon and then the sixthFile button. Each starts from the previous load's
        // callback.
        topIcon.loadAsset(files.fifthFile, null,
                new AssetView.AssetLoadListener() {
                    @Override
                    public void onAssetLoaded(final boolean didSetImage) {
                        if (!didSetImage) {
                            bottomOpenAnimator.setArrowVisible(true);
                        } else {
                            bottomOpenAnimator.setArrowVisible(false);
                        }

                        topButton.loadAsset(files.fourthFile, bottomOpenAnimator,
                                new AssetView.AssetLoadListener() {
                                    @Override
                                    public void onAssetLoaded(final boolean didLoadAnimations) {
                                        // The fourthFile result is not checked; the chain
                                        // continues either way.
                                        bottomIcon.loadAsset(files.seventhFile, null,
                                                new AssetView.AssetLoadListener() {
                                                    @Override
                                                    public void onAssetLoaded(final boolean didSetImage) {
                                                        if (!didSetImage) {
                                                            bottomCloseAnimator.setArrowVisible(true);
                                                        } else {
                                                            bottomCloseAnimator
                                                                    .setArrowVisible(false);
                                                        }

                                                        bottomButton.loadAsset(files.sixthFile, bottomCloseAnimator,
                                                                new AssetView.AssetLoadListener() {
                                                                    @Override
                                                                    public void onAssetLoaded(final boolean didLoadAnimations) {
                                                                        // onReady is reached only after all four callbacks
                                                                        // have run, whatever their success flags.
                                                                        if (eventListener != null) {
                                                                            eventListener.onReady();
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     ***************************************************
     * Loads the panel button assets and notifies the listener when they are ready
     * 
     * @param files
     * @param eventListener
     */
    public void show(final AssetFiles files, final OnPanelReady eventListener) {
        // hasAnyFile() being true selects the top chain, which uses the first to third files.
        // Otherwise the bottom chain uses the fourth to seventh files.
        isTopPanel = files.hasAnyFile();

        if (isTopPanel) {
            loadTopAnimations(files, eventListener);
        } else {
            loadBottomAnimations(files, eventListener);
        }
        // Runs as soon as the loads have started, without waiting for them to finish; only the
        // button rotation depends on it.
        updateArrowRotation();
    }

    /**
     ***************************************************
     * Set base color of the panel arrows
     * 
     * @param baseColor
     */
    public void setBaseColor(final int baseColor) {
        // Existing arrows are recolored only when both members of a pair exist.
        this.baseColor = baseColor;

        if (bottomOpenAnimator != null && bottomCloseAnimator != null) {
            bottomOpenAnimator.setFillColor(baseColor);
            bottomCloseAnimator.setFillColor(baseColor);
        }
        if (closeAnimator != null && openAnimator != null) {
            closeAnimator.setFillColor(baseColor);
            openAnimator.setFillColor(baseColor);
        }
        postInvalidate();
    }

    /**
     ***************************************************
     * Set panel state - opened/closed
     * 
     * @param buttonState
     */
    public void setPanelButtonState(final PanelState buttonState) {
        // CLOSED shows the top pair and OPENED the bottom pair. In the top chain bottomButton is
        // never touched here, so it keeps the INVISIBLE it got from loadTopAnimations.
        switch (buttonState) {
            case CLOSED:
                if (isTopPanel) {
                    topButton.setVisibility(View.VISIBLE);
                    topIcon.setVisibility(View.VISIBLE);
                    bottomIcon.setVisibility(View.INVISIBLE);
                } else {
                    topButton.setVisibility(View.VISIBLE);
                    topIcon.setVisibility(View.VISIBLE);
                    bottomButton.setVisibility(View.INVISIBLE);
                    bottomIcon.setVisibility(View.INVISIBLE);
                }
                break;
            case OPENED:
                if (isTopPanel) {
                    topButton.setVisibility(View.INVISIBLE);
                    topIcon.setVisibility(View.INVISIBLE);
                    bottomIcon.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.INVISIBLE);
                    topIcon.setVisibility(View.INVISIBLE);
                    bottomButton.setVisibility(View.VISIBLE);
                    bottomIcon.setVisibility(View.VISIBLE);
                }
                break;
        }
        postInvalidate();
    }

    /**
     ***************************************************
     * Sets panel type according to requested position
     * 
     * @param panelType
     */
    public void setPanelType(final Side panelType) {
        // Only the top-chain arrows follow the new side. The bottom-chain arrows stay at
        // Side.BOTTOM, and for the bottom chain updateArrowRotation rotates the buttons instead.
        this.panelType = panelType;

        if (openAnimator != null && closeAnimator != null) {
            closeAnimator.setPlacement(this.panelType);
            openAnimator.setPlacement(this.panelType);
        }
        updateArrowRotation();
    }

}
