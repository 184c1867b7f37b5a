/*
 * View that paints a blurred, rounded black rectangle as a drop shadow, offset from its own bounds
 * by the side and alignment passed to setPosition. updateRect turns those values plus the current
 * size into the rectangle and runs from setPosition and onSizeChanged; onDraw only paints it.
 * updateRect switches on placement and alignment, so setPosition must run before the view is first
 * sized or drawn.
 */
package com.dorlebex.sdk.api.ui_views.graphics;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.ui_views.panel.Alignment;
import com.dorlebex.sdk.api.ui_views.panel.Side;

public class ShadowView extends View {

    private RectF shadowRect;
    private Paint shadowPaint;

    private Side placement;
    private Alignment alignment;
    private float radius;

    public ShadowView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Blur of 3 dp and corner radius of 4 dp; the view draws into a software layer, where the blur
     * mask filter is applied.
     */
    private void initPaint() {
        final int shadowThickness = DeviceUtils.dpToPx(getContext(), 3);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.parseColor("#000000"));
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowThickness, BlurMaskFilter.Blur.NORMAL));
        radius = DeviceUtils.dpToPx(getContext(), 4);
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    /**
     * TOP shifts the rectangle up by 11 dp and any other side shifts it down. CENTER insets both
     * sides by 13 dp, END shifts it right, and any other alignment shifts it left. At density 2, a
     * 300 x 200 view with TOP and CENTER gets (26, -22, 274, 178).
     */
    private void updateRect() {
        int shadowDx = DeviceUtils.dpToPx(getContext(), 13);
        int shadowDy = DeviceUtils.dpToPx(getContext(), 11);
        shadowRect = new RectF();
        switch (placement) {
            case TOP:
                switch (alignment) {
                    case CENTER:
                        shadowRect.set(shadowDx, -shadowDy, getWidth() - shadowDx, getHeight() - shadowDy);
                        break;
                    case END:
                        shadowRect.set(shadowDx, -shadowDy, getWidth() + shadowDx, getHeight() - shadowDy);
                        break;
                    default: {
                        shadowRect.set(-shadowDx, -shadowDy, getWidth() - shadowDx, getHeight() - shadowDy);
                        break;
                    }
                }
                break;
            default: {
                switch (alignment) {
                    case CENTER:
                        shadowRect.set(shadowDx, shadowDy, getWidth() - shadowDx, getHeight() + shadowDy);
                        break;
                    case END:
                        shadowRect.set(shadowDx, shadowDy, getWidth() + shadowDx, getHeight() + shadowDy);
                        break;
                    default: {
                        shadowRect.set(-shadowDx, shadowDy, getWidth() - shadowDx, getHeight() + shadowDy);
                        break;
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Stores both values and rebuilds the rectangle at the current size; a later onSizeChanged
     * rebuilds it again from the same values.
     */
    public void setPosition(Side placement, Alignment alignment) {
        this.placement = placement;
        this.alignment = alignment;
        updateRect();
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRect();
    }
}
