/*
 * Draws a logo badge in layers: a rounded rectangle in one color, then a second color over all but
 * the bottom 5% of the height so that the first shows as a strip, then a gradient-filled triangle
 * and a bold caption centred near the bottom. onBoundsChange derives the size, the corner radius
 * (10% of width) and the triangle path. draw reuses one paint, clearing the shader and setting a
 * color before each layer.
 */
package com.dorlebex.sdk.api.ui_views.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class LogoDrawable extends Drawable {

    private Paint paint;
    private int width;
    private int height;
    private RectF bounds;
    private Path playPath;
    private float cornerRadius;

    public LogoDrawable() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        playPath = new Path();
        paint.setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(Color.parseColor("#7297A3"));
        paint.setShader(null);
        // The float-coordinate drawRoundRect overload exists from Lollipop on. Older releases draw
        // through the RectF field, shrinking it for the second layer and resetting it to full size
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
            paint.setColor(Color.parseColor("#90C3D4"));
            canvas.drawRoundRect(0, 0, width, height - height * 0.05f, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            paint.setColor(Color.parseColor("#90C3D4"));
            bounds.set(0, 0, width, height - height * 0.05f);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            bounds = new RectF(0, 0, width, height);
            bounds.set(0, 0, width, height);
        }
        // The vertical gradient spans the whole height, so the triangle shows only the stretch of
        // it between its own top and bottom.
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#614C45"), Color.parseColor("#FAC7B6"), Shader.TileMode.CLAMP));
        canvas.drawPath(playPath, paint);
        paint.setShader(null);
        paint.setColor(Color.parseColor("#362A25"));
        // Text size is 12% of the width, and the baseline sits at 90% of the height.
        paint.setTextSize(width * 0.12f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("ACME TV", width / 2F, height - height * 0.1f, paint);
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

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        width = bounds.width();
        height = bounds.height();
        this.bounds = new RectF(0, 0, width, height);
        this.cornerRadius = width * 0.10f;
        playPath = new Path();
        playPath.setFillType(Path.FillType.EVEN_ODD);
        // For a 100 x 100 drawable the triangle runs from (25, 23.75) down to (25, 75) and across
        // to (75, 50).
        playPath.moveTo(width / 4F, (height - height * 0.05f) / 4F);
        playPath.lineTo(width / 4F, height - height / 4F);
        playPath.lineTo(width - width / 4F, height / 2F);
        playPath.close();
    }
}
