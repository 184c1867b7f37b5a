/*
 * Draws a tab-shaped panel handle: a rounded rectangle whose edge on the placement side is squared
 * off by an overlaid plain rectangle, with a small glyph drawn on top in a shadowed paint. The
 * state is set only in the constructor and chooses either the open geometry (full height,
 * plus-shaped glyph) or the close geometry (the 40% of the height nearest the placement side, bar
 * glyph). updateRects builds only the rectangles and path for that state and runs again from the
 * constructor, setPlacement and onBoundsChange; draw just reads them. Sizes come from the bounds,
 * so shapes take their real size once onBoundsChange has run.
 */
package com.dorlebex.sdk.api.ui_views.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dorlebex.sdk.api.general.util.DisplayUtils;
import com.dorlebex.sdk.api.ui_views.panel.Side;

public class ArrowDrawable extends Drawable {

    public enum ArrowState {
        OPEN_VIEW, CLOSE_VIEW
    }

    private int height;
    private int width;
    private Paint fillPaint;
    private int fillColor;
    private int shadowColor;
    private Paint shadowPaint;
    private Path openPath = new Path();
    private Path closePath = new Path();
    /**
     * Only TOP and BOTTOM build geometry; any other side leaves the rectangles and paths as they
     * were.
     */
    private Side placement;
    private ArrowState state;
    /**
     * Open rectangles: the full one is drawn rounded, and the half one covers the half nearest the
     * placement side so that those two corners come out square.
     */
    private RectF openFullRect;
    private RectF openHalfRect;
    /**
     * Close rectangles: the full one spans the 40% of the height on the placement side and the
     * half one covers part of it. For TOP and height 100, the full rect spans y 0 to 40 and the
     * half rect spans 0 to about 30.8.
     */
    private RectF closeFullRect;
    private RectF closeHalfRect;
    private boolean arrowVisible = true;

    public ArrowDrawable(Context context, Side placement, ArrowState initialState) {
        float scaleFactor = DisplayUtils.getScaleFactor(context);
        width = (int) (width * scaleFactor);
        height = (int) (height * scaleFactor);
        fillColor = Color.parseColor("#ffffff");
        shadowColor = Color.parseColor("#cdffffff");
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the glyph outline's corners with a 15-pixel radius, on top of the round joins and
        // caps.
        shadowPaint.setPathEffect(new CornerPathEffect(15));
        shadowPaint.setColor(shadowColor);
        // Shadow with blur radius 4.5, offset 1.5 px downward, in black at alpha 69 of 255.
        shadowPaint.setShadowLayer(4.5f, 0, 1.5f, Color.argb(69, 0, 0, 0));
        shadowPaint.setDither(true);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(fillColor);
        fillPaint.setDither(true);
        this.placement = placement;
        this.state = initialState;
        updateRects();
    }

    private void updateRects() {
        switch (placement) {
            case TOP:
                if (state == ArrowState.OPEN_VIEW) {
                    openHalfRect = new RectF(0, 0, width, height / 2.0f);
                    openFullRect = new RectF(0, 0, width, height);
                    float arrowX = width / 2.0f;
                    float arrowY = height / 2.0f;
                    buildOpenPath(arrowX, arrowY);
                } else {
                    closeHalfRect = new RectF(0, 0, width, (height - height
                            * 0.6f)
                            / 1.3f);
                    closeFullRect = new RectF(0, 0, width, height - height
                            * 0.6f);
                    float arrowX = width / 2.0f;
                    // Glyph centred in the 40%-high strip; height 100 gives arrowY 20.
                    float arrowY = (height - height * 0.6f) / 2;
                    buildClosePath(arrowX, arrowY);
                }
                break;
            case BOTTOM:
                if (state == ArrowState.OPEN_VIEW) {
                    openHalfRect = new RectF(0, height / 2.0f, width, height);
                    openFullRect = new RectF(0, 0, width, height);
                    float arrowX = width / 2.0f;
                    float arrowY = height / 2.0f;
                    buildOpenPath(arrowX, arrowY);
                } else {
                    // The half rect starts at 0.6 * 1.3 = 78% of the height, which squares the
                    // bottom corners of the strip spanning 60% to 100%.
                    closeHalfRect = new RectF(0, height
                            * 0.6f
                            * 1.3f, width, height);
                    closeFullRect = new RectF(0, height
                            * 0.6f, width, height);

                    float arrowX = width / 2.0f;
                    // Centre of the lower strip; height 100 gives 60 + 20 = 80.
                    float arrowY = height * 0.6f
                            + (height - height * 0.6f)
                            / 2;
                    buildClosePath(arrowX, arrowY);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Traces the twelve corners of a plus sign centred on (arrowX, arrowY). shadowSize / 4 is half
     * an arm's thickness, and shadowDelta is how far each arm reaches past the central square. For
     * width 100 the arms are 12.9 thick and reach 27 - 25.8 / 3.5 ≈ 19.63 beyond it, about 52.2
     * across in all.
     */
    private void buildOpenPath(float arrowX, float arrowY) {
        float arrowSize = width * 0.54f;
        float shadowSize = width * 0.258f;
        float shadowDelta = arrowSize / 2 - shadowSize / 3.5f;
        openPath.reset();
        openPath.moveTo(arrowX - shadowSize / 2 / 2,
                arrowY + shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2, arrowY
                + shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2,
                arrowY - shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowSize / 2 / 2,
                arrowY - shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowSize / 2 / 2,
                arrowY - shadowDelta - shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowSize / 2 / 2,
                arrowY - shadowDelta - shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowSize / 2 / 2,
                arrowY - shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowDelta + shadowSize / 2 / 2,
                arrowY - shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowDelta + shadowSize / 2 / 2,
                arrowY + shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowSize / 2 / 2,
                arrowY + shadowSize / 2 / 2);
        openPath.lineTo(arrowX + shadowSize / 2 / 2,
                arrowY + shadowDelta + shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowSize / 2 / 2,
                arrowY + shadowDelta + shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowSize / 2 / 2,
                arrowY + shadowSize / 2 / 2);
        openPath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2,
                arrowY + shadowSize / 2 / 2);
    }

    /**
     * Traces a horizontal bar centred on (arrowX, arrowY), as thick as a plus arm but with a
     * larger divisor in shadowDelta. For width 100 the bar spans ±(17.08 + 6.45) ≈ ±23.5 around
     * the centre and is 12.9 tall.
     */
    private void buildClosePath(float arrowX, float arrowY) {
        float arrowSize = width * 0.54f;
        float shadowSize = width * 0.258f;
        float shadowDelta = arrowSize / 2 - shadowSize / 2.6f;
        closePath.reset();
        closePath.moveTo(arrowX - shadowDelta - shadowSize / 2 / 2, arrowY
                + shadowSize / 2 / 2);
        closePath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2, arrowY
                - shadowSize / 2 / 2);
        closePath.lineTo(arrowX + shadowDelta + shadowSize / 2 / 2, arrowY
                - shadowSize / 2 / 2);
        closePath.lineTo(arrowX + shadowDelta + shadowSize / 2 / 2, arrowY
                + shadowSize / 2 / 2);
        closePath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2, arrowY
                + shadowSize / 2 / 2);
        closePath.lineTo(arrowX - shadowDelta - shadowSize / 2 / 2, arrowY
                - shadowSize / 2 / 2);
    }

    /**
     * Does not invalidate, so the new color shows at the next draw.
     */
    public void setFillColor(int color) {
        fillColor = color;
        fillPaint.setColor(fillColor);
    }

    public void setPlacement(Side placement) {
        this.placement = placement;
        updateRects();
        invalidateSelf();
    }

    public void setArrowVisible(boolean visible) {
        this.arrowVisible = visible;
        invalidateSelf();
    }

    /**
     * Paint colors are re-applied on every draw. The plain half rectangle is drawn before the
     * rounded full rectangle in the same paint, so the two read as one shape with square corners
     * on the placement side. The glyph follows only when arrowVisible is true, and the corner
     * radius scales with width, about 14.08 px at width 100.
     */
    @Override
    public void draw(Canvas canvas) {
        fillPaint.setColor(fillColor);
        shadowPaint.setColor(shadowColor);
        float cornersRadius = width * 0.14084508f;
        switch (state) {
            case OPEN_VIEW:
                canvas.drawRect(openHalfRect, fillPaint);
                canvas.drawRoundRect(openFullRect, cornersRadius,
                        cornersRadius, fillPaint);
                if (arrowVisible) {
                    canvas.drawPath(openPath, shadowPaint);
                }
                break;
            case CLOSE_VIEW:
                canvas.drawRect(closeHalfRect, fillPaint);
                canvas.drawRoundRect(closeFullRect, cornersRadius,
                        cornersRadius, fillPaint);
                if (arrowVisible) {
                    canvas.drawPath(closePath, shadowPaint);
                }
                break;
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        shadowPaint.setColorFilter(cf);
    }

    /**
     * Width and height are zero until this runs, so geometry built earlier is empty; this takes
     * the new size and rebuilds it.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.width = bounds.width();
        this.height = bounds.height();
        updateRects();
    }

}
