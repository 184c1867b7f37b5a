/*
 * Shows a promo panel whose content is a single-item carousel with a next button on its right, an
 * animated overlay on its left that swallows touches, a shadow view around it and a tab on its
 * inner side. initContent creates the item view, the next button and the overlay. updateLayout
 * then sizes and anchors them, along with the bottom bar, shadow and tab, from panelPosition and
 * panelAlignment. The open and close hooks switch visibility and the item view's enabled state.
 * Auto-scroll is paused whenever the panel closes, loses window focus or is hidden, and it resumes
 * only while the panel state is OPEN.
 */
package com.dorlebex.sdk.api.ui_views.panel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorlebex.sdk.api.content.ContentItem;
import com.dorlebex.sdk.api.general.ClickHandler;
import com.dorlebex.sdk.api.general.b.ViewAnimations;
import com.dorlebex.sdk.api.general.assets.StyleAssetLoader;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.DisplayUtils;
import com.dorlebex.sdk.api.ui_views.one_item_view.ItemListeners;
import com.dorlebex.sdk.api.ui_views.one_item_view.OneItemView;
import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;
import com.dorlebex.sdk.api.ui_views.graphics.ShadowView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @brief UI class that represents panel view, and manages its display state and content display
 */
public class PromoPanelView extends BasePanelView
{
    public static final String TAG = "b";

    protected int panelWidth;
    protected int panelHeight;
    /**
     * Read from the config key nextBtnAnimType in readConfig, default 1.
     */
    protected int nextAnimType = 1;
    public AssetView nextButton;

    protected AssetView overlayView;

    public PromoPanelView(Context context, JSONObject _serverData)
    {
        super(context, _serverData);
        float scaleFactor = DisplayUtils.getScaleFactor(getContext());

        // The base size of 660 x 420 is scaled for the display, so a scale factor of 1.5 gives 990
        // x 630 px, which updateLayout applies to the item view.
        panelWidth = (int) (660 * scaleFactor);
        panelHeight = (int) (420 * scaleFactor);

    }

    /**
     * GradientDrawable radii run in x,y pairs for top-left, top-right, bottom-right and
     * bottom-left. Corners chosen by side and alignment get a 4 dp radius, and the rest stay
     * square.
     */
    private void applyBackground(Side side, Alignment alignment, int color)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);

        float radius = DeviceUtils.dpToPx(getContext(), 4);
        switch (side)
        {
            // Top edge: the top pair stays square. CENTER rounds both bottom corners, END rounds
            // only bottom-left (indices 6 and 7), and any other alignment rounds only bottom-right
            // (indices 4 and 5).
            case TOP:
                switch (alignment)
                {
                    case CENTER:
                        drawable.setCornerRadii(new float[] {0,0,0,0,radius,radius,radius,radius});
                        break;
                    case END:
                        drawable.setCornerRadii(new float[] {0,0,0,0,0,0,radius,radius});
                        break;
                    default:
                        drawable.setCornerRadii(new float[] {0,0,0,0,radius,radius,0,0});
                        break;
                }
                break;

            // Any other side is mirrored: CENTER rounds both top corners, END rounds only
            // top-left, and any other alignment rounds only top-right.
            default:
                switch (alignment)
                {
                    case CENTER:
                        drawable.setCornerRadii(new float[] {radius,radius,radius,radius,0,0,0,0});
                        break;
                    case END:
                        drawable.setCornerRadii(new float[] {radius,radius,0,0,0,0,0,0});
                        break;
                    default:
                        drawable.setCornerRadii(new float[] {0,0,radius,radius,0,0,0,0});
                        break;
                }
                break;

        }

        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            panelLayout.setBackground(drawable);
        else
        {
            //noinspection deprecation
            panelLayout.setBackgroundDrawable(drawable);
        }
    }

    private void createLayout()
    {
        nextButton = new AssetView(getContext());
        nextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nextButton.setId(DeviceUtils.nextId());
        // -1 is MATCH_PARENT; updateLayout later replaces these params with a 30 dp wide column.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1);
        panelLayout.addView(nextButton, params);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Clicks are blocked during the 80 ms press animation and re-enabled in onEnd
                // before advancing, so fast repeated taps advance one item per animation.
                nextButton.setClickable(false);

                int duration = 80;
                ViewAnimations.playPressInOut(v, duration, new ViewAnimations.AnimationCallbacks()
                {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onEnd()
                    {
                        nextButton.setClickable(true);
                        itemView.showNextItem();
                    }
                });
            }
        });

        // The icon comes from the cached style asset named by nextBtnUrl, and no load callback is
        // passed.
        nextButton.loadAsset(StyleAssetLoader.getCachedFile(getContext(), config.optString("nextBtnUrl", null)), null);
    }

    private void createPanelButton()
    {
        overlayView = new AssetView(getContext());
        overlayView.setId(DeviceUtils.nextId());
        overlayView.setScaleType(ImageView.ScaleType.FIT_END);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = DeviceUtils.dpToPx(getContext(), 4);
        params.setMargins(0, 0, 0, margin);
        panelLayout.addView(overlayView, params);

        // Consume all touches on the overlay.
        overlayView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        createLockIcon();
    }

    private void createLockIcon()
    {
        if (overlayView != null)
        {
            // Tries the asset named by animUrlNew first and falls back to animUrl only when that
            // load reports failure; the fallback has no callback of its own.
            overlayView.loadAsset(
                    StyleAssetLoader.getCachedFile(getContext(), config.optString("animUrlNew", null)),
                    new AssetView.LoadCallback()
                    {
                        @Override
                        public void onLoaded(boolean success)
                        {
                            if (!success)
                            {
                                overlayView.loadAsset(StyleAssetLoader.getCachedFile(getContext(), config.optString("animUrl", null)), null);
                            }
                        }
                    });
        }
    }

    private void createDorlebexIcon()
    {
        // Pauses the item view's auto-scroll; this runs on close, on hide and on focus loss.
        itemView.pauseAutoScroll();
    }

    private void togglePanel()
    {
        // Pauses first, then resumes only when the panel is OPEN, so auto-scroll never stays
        // running for a panel in any other state.
        createDorlebexIcon();
        if (getPanelViewState() == PanelState.OPEN)
        {
            itemView.resumeAutoScroll();
        }
    }

    @Override
    protected void readConfig()
    {
        super.readConfig();
        nextAnimType = config.optInt("nextBtnAnimType", 1);
    }

    public void openPanel(boolean immediate)
    {
        // A non-immediate open does nothing here; an immediate one only refreshes the item view.
        if (itemView != null && immediate)
        {
            itemView.refreshView();
        }
    }

    /**
     * Pauses the item view and stops the overlay animation.
     *
     * @param value passed on to the item view.
     */
    public void setItemPaused(boolean value)
    {
        if (itemView != null)
            itemView.setPaused(value);

        // The overlay animation is stopped for either value of the flag.
        if (overlayView != null)
        {
            overlayView.stopAnimation();
        }
    }

    @Override
    protected void initContent()
    {
        // The action listener lets the item view stop or restart the overlay animation and cancel
        // pending work. ON_RESET_AUTO_LAUNCH removes each callback and message queued on the
        // static handler.
        itemView = new OneItemView(
                getContext(),
                WidgetType.WIDGET_TYPE_PANEL.getValue(),
                styleId,
                config,
                new OneItemView.ActionListener()
                {
                    @Override
                    public void onAction(OneItemView.ActionType type)
                    {
                        switch (type)
                        {
                            case STOP_ANY_ANIMATION:
                                overlayView.stopAnimation();
                                break;
                            case RESTART_ANY_ANIMATION:
                                overlayView.restartAnimation();
                                break;
                            case ON_RESET_AUTO_LAUNCH:
                                getStaticHandler().removeCallbacksAndMessages(null);
                                break;
                        }
                    }
                });

        itemView.setId(DeviceUtils.nextId());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A 2 dp top margin paired with a -2 dp bottom margin nudges the item view downward within
        // the panel.
        layoutParams.setMargins(0, DeviceUtils.dpToPx(getContext(), 2),
                0, DeviceUtils.dpToPx(getContext(), -2));

        panelLayout.addView(itemView, layoutParams);

        itemView.setViewPagerItemClickListener(new ItemListeners.ItemClickListener()
        {
            @Override
            public void onItemClick(ContentItem item, int itemPosition)
            {
                // visible doubles as a click gate: it is cleared while ClickHandler works and set
                // back in onComplete, so taps arriving in between are ignored.
                if (PromoPanelView.this.visible)
                {
                    PromoPanelView.this.visible = false;
                    ClickHandler.handleClick(PromoPanelView.this.getContext(), item, WidgetType.WIDGET_TYPE_PANEL.getValue(), styleId, itemPosition, true, new ClickHandler.Callback()
                    {
                        @Override
                        public void onComplete()
                        {
                            PromoPanelView.this.visible = true;
                        }
                    });
                }
            }

        });

        // Disabled until the panel is opened.
        itemView.setOneItemEnableState(false);

        itemView.setOnRefreshDrawRequestListener(new OneItemView.RefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // After a redraw request, the panel is raised above its siblings and takes focus.
                PromoPanelView.this.bringToFront();
                PromoPanelView.this.requestFocus();
            }
        });

        // updateLayout dereferences nextButton and overlayView, so both must exist before it runs.
        createLayout();
        createPanelButton();
    }

    @Override
    protected void updateLayout()
    {


        int margin = DeviceUtils.dpToPx(getContext(), 30);
        // Panel width is 1.5 times the item view width plus 30 dp. For example, panelWidth 660 and
        // a 30 px margin give 1020 px, which leaves room for the overlay on the left and the next
        // button on the right.
        int panelPictureWidth = (int) (((panelWidth) * 1.5) + (margin));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.width = panelPictureWidth;
        int vMargin = DeviceUtils.dpToPx(getContext(), 4);
        panelLayout.setPadding(0, vMargin,0, vMargin);

        panelLayout.setLayoutParams(layoutParams);

        // The item view's existing params are edited in place, so the margins set in initContent
        // are kept.
        RelativeLayout.LayoutParams paramsReveal = ((RelativeLayout.LayoutParams) itemView.getLayoutParams());
        paramsReveal.width = panelWidth;
        paramsReveal.height = panelHeight;
        ((RelativeLayout.LayoutParams) itemView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, nextButton.getId());

        // The overlay stretches from the panel's left edge up to the item view and matches its
        // height.
        RelativeLayout.LayoutParams paramsIconLock = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -1);
        paramsIconLock.addRule(RelativeLayout.LEFT_OF, itemView.getId());
        paramsIconLock.addRule(RelativeLayout.ALIGN_TOP, itemView.getId());
        paramsIconLock.addRule(RelativeLayout.ALIGN_BOTTOM, itemView.getId());

        overlayView.setLayoutParams(paramsIconLock);


        // The next button is a 30 dp column at the panel's right edge, as tall as the item view.
        // Rules added after setLayoutParams still apply because the button holds this same object.
        RelativeLayout.LayoutParams paramsNext = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(getContext(), 30),  -1);
        nextButton.setLayoutParams(paramsNext);

                paramsNext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsNext.addRule(RelativeLayout.ALIGN_TOP, itemView.getId());
        paramsNext.addRule(RelativeLayout.ALIGN_BOTTOM, itemView.getId());

        // The bottom bar matches the panel width and sits under the item view.
        RelativeLayout.LayoutParams paramsClosed = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        paramsClosed.width = panelPictureWidth;
        paramsClosed.addRule(RelativeLayout.BELOW, itemView.getId());

        RelativeLayout.LayoutParams paramsAdapter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        adapter.setLayoutParams(paramsAdapter);
        // The shadow view covers panelLayout's bounds, and the negative margins set below push it
        // 10 dp past chosen edges.
        paramsAdapter.addRule(RelativeLayout.ALIGN_LEFT, panelLayout.getId());
        paramsAdapter.addRule(RelativeLayout.ALIGN_RIGHT, panelLayout.getId());
        paramsAdapter.addRule(RelativeLayout.ALIGN_TOP, panelLayout.getId());
        paramsAdapter.addRule(RelativeLayout.ALIGN_BOTTOM, panelLayout.getId());

        RelativeLayout.LayoutParams paramsPanelTab = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        panelButton.setLayoutParams(paramsPanelTab);

        labelView.setVisibility(View.VISIBLE);
        // Visibility follows the current state, so a relayout does not reveal a closed panel.
        if (panelState == PanelState.OPEN)
        {
            adapter.setVisibility(VISIBLE);
            panelLayout.setVisibility(VISIBLE);

        }
        else
        {
            adapter.setVisibility(INVISIBLE);
            panelLayout.setVisibility(INVISIBLE);
        }

        // position of the panel itself
        int margin2 = DeviceUtils.dpToPx(getContext(), 10);
        // Only TOP and BOTTOM get a vertical anchor. The tab goes on the side of the panel away
        // from that screen edge, and the shadow grows 10 dp toward it.
        switch (panelPosition)
        {
            case TOP:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                paramsPanelTab.addRule(RelativeLayout.BELOW, panelLayout.getId());

                paramsAdapter.bottomMargin = -margin2;
                break;
            case BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                paramsPanelTab.addRule(RelativeLayout.ABOVE, panelLayout.getId());

                paramsAdapter.topMargin = -margin2;
                break;

        }

        // alignment of the panel itself
        int tabMargin = DeviceUtils.dpToPx(getContext(), 6);
        // CENTER centres panel and tab and widens the shadow on both sides. END right-aligns them,
        // insets the tab 6 dp and widens the shadow leftward. START, NONE and any other value
        // mirror END on the left.
        switch (panelAlignment)
        {
            case CENTER:
                paramsPanelTab.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                paramsAdapter.rightMargin = paramsAdapter.leftMargin = -margin2;
                break;
            case END:
                paramsPanelTab.addRule(RelativeLayout.ALIGN_RIGHT, panelLayout.getId());

                paramsPanelTab.rightMargin = tabMargin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                paramsAdapter.leftMargin = -margin2;
                break;
            case START:
            case NONE:
            default:
                paramsPanelTab.addRule(RelativeLayout.ALIGN_LEFT, panelLayout.getId());
                paramsPanelTab.leftMargin = tabMargin;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                paramsAdapter.rightMargin = -margin2;
                break;
        }

        // Passes the final placement to the shadow view after all params are set.
        adapter.setPosition(panelPosition, panelAlignment);

    }

    @Override
    protected void addOverlayViews()
    {
        // The shadow view is stored in adapter and fills panelContainer until updateLayout
        // re-anchors it to panelLayout.
        adapter = new ShadowView(getContext());
        RelativeLayout.LayoutParams overlayViewsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        panelContainer.addView(adapter, overlayViewsParams);
    }

    @Override
    protected void onPanelStateChanged()
    {

    }

    @Override
    protected void onLoadFinished()
    {

    }

    @Override
    protected void onLoadStarted()
    {

    }

    @Override
    protected void onLoadFailed()
    {

    }

    @Override
    protected void clearItems()
    {
        itemView.clearContent();
    }

    @Override
    protected void onPanelClosed()
    {
        // Hides panel and shadow, notifies the item view, pauses auto-scroll and disables item
        // interaction.
        adapter.setVisibility(INVISIBLE);
        panelLayout.setVisibility(INVISIBLE);
        itemView.onPanelClosed();
        createDorlebexIcon();
        itemView.setOneItemEnableState(false);
    }

    @Override
    protected void onPanelOpened()
    {
        // The item view is enabled before it is shown; togglePanel then resumes auto-scroll if the
        // state reads OPEN.
        itemView.setOneItemEnableState(true);
        adapter.setVisibility(VISIBLE);
        panelLayout.setVisibility(VISIBLE);
        itemView.onPanelOpened();
        togglePanel();
    }

    @Override
    protected void createBottomBar()
    {
        super.createBottomBar();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Pauses the item view and stops the overlay animation once the panel is detached.
        setItemPaused(true);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Ignored when the item view is missing or suspended. VISIBLE re-evaluates auto-scroll
        // through togglePanel, and any other value, INVISIBLE or GONE, pauses it.
        if (itemView != null && !itemView.isSuspended())
        {
            switch (visibility)
            {
                case View.VISIBLE:
                    togglePanel();
                    break;
                case View.INVISIBLE:
                default:
                    createDorlebexIcon();
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus pauses auto-scroll; regaining it resumes auto-scroll only for an
        // open panel.
        if (hasWindowFocus)
        {
            togglePanel();
        }
        else
        {
            createDorlebexIcon();
        }
    }

    @Override
    protected void setContentAndRefresh(ArrayList<ContentItem> content)
    {
        // Null or empty content is ignored, so the item view keeps what it showed before.
        if (content != null && !content.isEmpty())
        {
            itemView.setContent(content);
        }
    }

    @Override
    public void setPanelColor(int panelColor)
    {
        super.setPanelColor(panelColor);

        // The rounded background is applied only once panelLayout exists, and it uses the
        // panelColor field instead of the argument.
        if (panelLayout != null)
        {
            applyBackground(panelPosition, panelAlignment, this.panelColor);
        }
    }

    @Override
    public void setPanelEnabled(boolean isPaused)
    {
        // The flag goes straight to setOneItemEnableState, followed by a refresh.
        itemView.setOneItemEnableState(isPaused);
        itemView.refreshView();
    }
}
