/*
 * Builds one page of a pager as views stacked in a RelativeLayout: a full-size background image, a
 * title bar pinned to the bottom, a centred icon above that bar, a promoted badge at the top-left,
 * and a frame on top of all of them that can host an HTML view. The constructor stores the size
 * and the JSON style data, then builds the view tree once. setData can be called again and again
 * to rebind the same views to a new ContentItem, clearing old images before loading new ones
 * through the shared image client. setActiveWebView and clearWebView move an HtmlView in and out
 * of the top frame, and updateHeaderVisibility hides the title and icon for HTML items.
 */
package com.dorlebex.sdk.api.ui_views.panel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.content.ContentItem;
import com.dorlebex.sdk.api.general.assets.StyleAssetLoader;
import com.dorlebex.sdk.api.general.enums.HtmlType;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.http.ClientProvider;
import com.dorlebex.sdk.api.ui_views.html_view.HtmlView;

import java.io.File;

import org.json.JSONObject;

/**
 * @brief UI class that represents one item in view pager
 */
public class PromoItemView extends LinearLayout
{
    /**
     * Item size in pixels. It must be set before initViews because each create step sizes its
     * children from it, and the image loads are skipped while either value is zero.
     */
    public int itemWidth = 0;
    public int itemHeight = 0;

    private RelativeLayout container;
    private TextView titleView;
    private ImageView backgroundImage;
    private ImageView iconImage;
    private ContentItem item;
    private LinearLayout titleBar;
    private ImageView indicatorImage;
    private File indicatorFile;
    private RelativeLayout.LayoutParams indicatorParams;
    private FrameLayout.LayoutParams webParams;
    private FrameLayout webContainer;
    /**
     * Style JSON that gives the badge size, ratio and asset key. It must not be null at
     * construction, because createIndicator calls optDouble on it; only loadIndicator checks it
     * for null.
     */
    private JSONObject promoData;

    public PromoItemView(JSONObject _promoData, Context context, final int _itemWidth, final int _itemHeight)
    {
        super(context);

        this.itemWidth = _itemWidth;
        this.itemHeight = _itemHeight;
        this.promoData = _promoData;

        initViews();
    }

    private void initViews()
    {
        // Order matters: the background must exist before the badge aligns to its id, and the
        // title bar must exist before the icon container is placed ABOVE it. Children added later
        // draw over earlier ones, so the web frame, added last, covers everything.
        createContainer();
        createBackgroundImage();
        createTitleBar();
        createIcon();
        createIndicator();
        webContainer = new FrameLayout(getContext());
        container.addView(webContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void createContainer()
    {
        container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(container, contentContainerParams);
    }

    private void createBackgroundImage()
    {
        backgroundImage = new ImageView(getContext());
        backgroundImage.setId(DeviceUtils.nextId());
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Uses a fixed pixel size instead of MATCH_PARENT, matching the resize values used when
        // the thumbnail loads.
        RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
        container.addView(backgroundImage, contentViewParams);
    }

    private void createIndicator()
    {
        indicatorImage = new ImageView(getContext());
        indicatorImage.setId(DeviceUtils.nextId());
        indicatorImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Width is a fraction of the item width, and height is a fraction of that width. With
        // itemWidth 600 and the defaults 0.2 and 0.25, the badge is 120 x 30 px.
        indicatorParams.width = (int) (((float)this.itemWidth) * ((float)promoData.optDouble("promotedIndicatorSize", 0.2f)));
        indicatorParams.height = (int) (((float)indicatorParams.width) * ((float)promoData.optDouble("promotedIndicatorRatio", 0.25f)));

        // Pins the badge to the top-left corner of the background image.
        indicatorParams.addRule(RelativeLayout.ALIGN_LEFT, backgroundImage.getId());
        indicatorParams.addRule(RelativeLayout.ALIGN_TOP, backgroundImage.getId());

        container.addView(indicatorImage, indicatorParams);

    }

    /**
     * Initializes the icon of the item
     */
    private void createIcon()
    {
        // The icon container fills only the space above the title bar, so centring the icon keeps
        // it clear of the title.
        RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        RelativeLayout iconContainer = new RelativeLayout(getContext());
        contentViewParams.addRule(RelativeLayout.ABOVE, titleBar.getId());
        container.addView(iconContainer, contentViewParams);

        iconImage = new ImageView(getContext());
        iconImage.setId(DeviceUtils.nextId());
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams iconImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The icon box is 40% of each item dimension, so 500 x 300 gives 200 x 120. FIT_CENTER
        // keeps the image's aspect ratio inside that box.
        iconImageParams.width = (int) (itemWidth * 0.4f);
        iconImageParams.height = (int) (itemHeight * 0.4f);
        iconImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconContainer.addView(iconImage, iconImageParams);
    }

    private void createTitleBar()
    {
        titleView = new TextView(getContext());
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.parseColor("#d7dee0"));
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        titleBar = new LinearLayout(getContext());
        titleBar.setId(DeviceUtils.nextId());
        titleBar.setBackgroundColor(Color.parseColor("#cb3b3a37"));
        LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        titleBar.addView(titleView, contentViewParams);

        // Text size and vertical padding scale with the item width in pixels: itemWidth 500 gives
        // 24 px text and 12 px above and below.
        int titleBarTextSize = (int) (itemWidth * 0.048f);
        int titleBarVSpace = (int) (itemWidth * 0.025f);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleBarTextSize);
        // contentViewParams was already passed to addView, but the title view holds this same
        // params object, so these margins still apply at the next layout.
        contentViewParams.setMargins(DeviceUtils.dpToPx(getContext(), 5), titleBarVSpace,
                DeviceUtils.dpToPx(getContext(), 5), titleBarVSpace);

        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT height pinned to the bottom, the bar is as tall as the text plus its
        // width-based margins.
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(titleBar, titleBarParams);
    }

    private void applyBackgroundColor()
    {
        // Initializing the default background color of views
        setBackgroundColor(Color.WHITE);

        // Applying new background color if available
        if (item != null)
        {
            setBackgroundColor(item.getBgColor());
        }
    }

    private void loadBackgroundImage()
    {
        // Cleared first so a rebound view never keeps the previous item's picture, either while
        // the new one loads or when the new item has no thumbnail.
        backgroundImage.setImageBitmap(null);
        // The load resizes to the item size, so it runs only with a non-empty URL and positive
        // dimensions. The result is cropped from the centre to fill the frame.
        if (item != null && item.getThumbUrl() != null && !item.getThumbUrl().equals("")
                && this.itemWidth > 0 && this.itemHeight > 0)
        {
            ClientProvider.getClient(getContext()).load(item.getThumbUrl()).resize(this.itemWidth, this.itemHeight).centerCrop()
                    .into(backgroundImage);
        }
    }

    private void loadIcon()
    {
        iconImage.setImageBitmap(null);
        if (item != null && iconImage != null && item.getSecondaryThumbUrl() != null
                && !item.getSecondaryThumbUrl().equals(""))
        {
            // Loaded without a resize; the view's FIT_CENTER scaling fits it into the icon box.
            ClientProvider.getClient(getContext()).load(item.getSecondaryThumbUrl()).into(iconImage);
        }
    }

    private void loadTitle()
    {
        // With no item, the previous title text is left in place.
        if (item != null)
        {
            titleView.setText(item.getTitle());
        }
    }

    private void loadIndicator() {
        if (promoData != null)
        {
            // The cached file is looked up again on each bind, keyed by the promotedIndicator
            // style entry. When promoData is null, the file from the previous bind is reused.
            indicatorFile = StyleAssetLoader.getCachedFile(getContext(), promoData.optString("promotedIndicator", null));
        }
        indicatorImage.setImageBitmap(null);
        // The badge appears only for promoted items whose cached file exists and whose computed
        // badge size is positive; otherwise it stays cleared.
        if (item != null && item.isPromoted() && indicatorFile != null && indicatorFile.exists()
                && this.indicatorParams.width > 0 && this.indicatorParams.height > 0)
        {
            ClientProvider.getClient(getContext()).load(indicatorFile).resize(this.indicatorParams.width, this.indicatorParams.height).centerInside().into(indicatorImage);
        }
    }

    public void clearWebView()
    {
        webContainer.removeAllViews();
    }

    public void updateHeaderVisibility(HtmlType itemIsHtml)
    {
        // INVISIBLE instead of GONE keeps the title bar measured, so the icon container's ABOVE
        // rule keeps its place. A null type counts as non-HTML.
        if (itemIsHtml != null && itemIsHtml == HtmlType.HTML)
        {
            titleBar.setVisibility(INVISIBLE);
            iconImage.setVisibility(INVISIBLE);
        }
        else
        {
            titleBar.setVisibility(VISIBLE);
            iconImage.setVisibility(VISIBLE);
        }
    }

    public void setActiveWebView(HtmlView activeWebView)
    {
        // A view can have only one parent, so the HtmlView is detached before it is added. This
        // removes every child of its old parent, not just the HtmlView.
        webContainer.removeAllViews();
        ViewGroup parent =(ViewGroup)activeWebView.getParent();
        if (parent != null)
        {
            parent.removeAllViews();
        }

        // The params object is created once and reused for each web view placed here.
        if (webParams == null)
        {
            webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }

        webContainer.addView(activeWebView, webParams);
    }

    public void setData(ContentItem data)
    {
        // Background colour, images and badge are refreshed even for a null item, which leaves
        // them cleared on white. Title text and bar visibility change only when an item is given.
        this.item = data;
        applyBackgroundColor();
        loadBackgroundImage();
        loadIcon();
        loadIndicator();

        if (this.item != null)
        {
            if (this.item.shouldHideTextOverlay())
            {
                // GONE drops the bar from layout, and the title text is not updated for such
                // items.
                titleBar.setVisibility(GONE);
            }
            else
            {
                loadTitle();
                titleBar.setVisibility(VISIBLE);
            }
        }
    }

}
