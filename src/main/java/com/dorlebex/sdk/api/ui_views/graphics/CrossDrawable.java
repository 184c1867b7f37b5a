/*
 * Draws an X from two straight strokes that join opposite corners of the bounds, with round caps
 * and a stroke width picked from the configuration's screen-size class.
 */
package com.dorlebex.sdk.api.ui_views.graphics;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CrossDrawable extends Drawable {

    private Paint paint;
    private int width;
    private int height;
    private int color = Color.WHITE;

    public CrossDrawable(Context context, int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.color = color;
        initPaint(context);
    }

    /**
     * Builds the paint that draw uses from the chosen color; the stroke width is in raw pixels and
     * is not scaled by density.
     */
    private void initPaint(Context context) {
        paint.setDither(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(getStrokeWidth(context));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
    }

    /**
     * Masks screenLayout to its size bits: normal screens get 8 px, small, large and extra-large
     * get 5, and an undefined size gets 9.
     */
    private static int getStrokeWidth(Context context) {
        int config = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (config) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 8;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 5;
            default:
                return 9;
        }
    }

    /**
     * Coordinates start at 0,0 rather than at the bounds' left and top, and the round caps extend
     * half the stroke width past each end.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(0, height, width, 0, paint);
        canvas.drawLine(0, 0, width, height, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * Only stores the size; draw reads it on its next pass.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        width = bounds.width();
        height = bounds.height();
    }
}
