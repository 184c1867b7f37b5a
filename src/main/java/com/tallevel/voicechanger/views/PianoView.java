/*
 * Draws a row of piano keys and turns multi-touch input into key-down and key-up callbacks.
 * setKeys builds the key list and lays it out, and onSizeChanged sizes the key area, lays the keys
 * out again and builds the two gradient bitmaps that onDraw paints on pressed white keys. Each
 * touch event updates a map of active pointers, recomputes every key's isPressed from those
 * points, then compares it with wasPressed to fire listeners only on changes. setKeys must run
 * before the view is sized, drawn or touched, since those paths read the key list.
 */
package com.tallevel.voicechanger.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.tallevel.pool.ObjectPool;
import com.tallevel.voicechanger.util.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A piano with 88 keys view
 */
public class PianoView extends View {

    /**
     * Represents a piano key
     */
    private static class Key {
        /**
         * Absolute key number (firstKey plus the key's position in the list), which is what the
         * listeners receive.
         */
        protected int index;    // Key index from 0 to 87 inclusive
        protected int type; // 0 = black, 1 = white
        protected boolean isPressed;
        /**
         * Pressed state at the end of the previous touch pass, compared with isPressed to detect
         * changes.
         */
        protected boolean wasPressed;
        protected RectF bounds;

        public Key(int index, int type, RectF bounds) {
            this.index = index;
            this.type = type;
            this.bounds = bounds;
            wasPressed = false;
            isPressed = false;
        }
    }

    /**
     * If we want to know when user press a key
     */
    public interface KeyDownListener{

        /**
         * @param index Range from 0 to 87 inclusive
         */
        void onKeyDown(int index);
    }

    /**
     * If we want to know when user unpress a key
     */
    public interface KeyUpListener{

        /**
         * @param index Range from 0 to 87 inclusive
         */
        void onKeyUp(int index);
    }

    protected int keyCount = 0;
    /**
     * Positions within the key list, not absolute indexes, that are laid out as black keys;
     * keyCount minus this length gives the number of white keys sharing the width.
     */
    protected Integer[] blackKeys = new Integer[]{};
    protected ArrayList<Key> keys;
    protected KeyDownListener keyDownListener;
    protected KeyUpListener keyUpListener;
    /**
     * Maps each pointer id to its latest position; the points come from pointPool and go back to
     * it when the finger lifts or releaseAll runs.
     */
    protected SparseArray<PointF> activePointers = new SparseArray<>();
    protected Bitmap leftShade;
    protected Bitmap rightShade;
    /**
     * Supplies new PointF instances for the pool so touch handling can reuse points across events.
     */
    protected ObjectPool<PointF> pointPool = new ObjectPool<PointF>() {
        @Override
        public PointF create() {
            return new PointF();
        }
    };

    protected float keyAreaWidth;
    protected float keyAreaHeight;
    /**
     * Shadow sizes in pixels, converted from dp once at construction.
     */
    protected float whiteShadowHeight = DialogHelper.dpToPx(12,getContext());
    protected float blackShadowHeight = DialogHelper.dpToPx(16,getContext());
    protected float pressedBlackShadowHeight = DialogHelper.dpToPx(6,getContext());

    protected Paint outlinePaint = new Paint();
    protected Paint whiteKeyPaint;
    protected Paint pressedWhiteKeyPaint;
    protected Paint whiteShadowPaint;
    protected Paint blackShadowPaint;
    protected Paint blackKeyPaint;
    protected Paint pressedBlackKeyPaint;

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(DialogHelper.dpToPx(2, context));

        whiteKeyPaint = new Paint();
        whiteKeyPaint.setAntiAlias(true);
        whiteKeyPaint.setStyle(Paint.Style.FILL);
        whiteKeyPaint.setColor(Color.WHITE);

        pressedWhiteKeyPaint = new Paint();
        pressedWhiteKeyPaint.setAntiAlias(true);
        pressedWhiteKeyPaint.setStyle(Paint.Style.FILL);
        pressedWhiteKeyPaint.setColor(0xffeeeeee);

        whiteShadowPaint = new Paint();
        whiteShadowPaint.setAntiAlias(true);
        whiteShadowPaint.setColor(0xffaaaaaa);

        blackShadowPaint = new Paint();
        blackShadowPaint.setAntiAlias(true);
        blackShadowPaint.setColor(Color.BLACK);

        blackKeyPaint = new Paint();
        blackKeyPaint.setAntiAlias(true);
        blackKeyPaint.setStyle(Paint.Style.FILL);
        blackKeyPaint.setColor(0xff505050);

        pressedBlackKeyPaint = new Paint();
        pressedBlackKeyPaint.setAntiAlias(true);
        pressedBlackKeyPaint.setStyle(Paint.Style.FILL);
        pressedBlackKeyPaint.setColor(0xff2D2D2D);
    }

    /**
     * Returns the index of the key under the point, black keys taking precedence, or -1 if none
     * @param p The point in view coordinates
     */
    protected int keyAt(PointF p){
        int kc = keys.size();

        int ret = -1;

        // Key left edges never decrease along the list (a black key starts inside the white key
        // before it), so the scan can stop once a left edge is past the touch x.
        for (int i = 0; i < kc && keys.get(i).bounds.left <= p.x; i++){
            if (keys.get(i).bounds.contains(p.x, p.y)){
                ret = i;
                // A black key is drawn over its neighbours, so a hit on one wins; e.g. with 100 px
                // white keys and 57 px black keys, a point at x=60 near the top first matches
                // white key 0, then the black key starting at about 71 px does not, but x=80 would
                // match it and stop the scan.
                if (keys.get(i).type == 0){
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Creates a bitmap with a gradient between the specified two colors
     * @param width Specifies the generated bitmap width
     * @param height Specifies the generated bitmap height
     * @param isHorizontal If set to true, gradient direction will be horizontal. Otherwise vertical
     * @param startColor Specifies the gradient start color
     * @param endColor Specifies the gradient end color
     * @return The generated bitmap
     */
    protected Bitmap createGradientBitmap(int width, int height, boolean isHorizontal, int startColor, int endColor){
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Paint paint = new Paint();
        // The end point is (width, 0) for a horizontal gradient and (0, height) for a vertical
        // one; CLAMP keeps the end colours beyond that span.
        final LinearGradient shader = new LinearGradient(0, 0, (isHorizontal)?width:0, (!isHorizontal)?height:0, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        final Canvas canvas = new Canvas(bmp);
        canvas.drawRect(0, 0, width, height, paint);

        return bmp;
    }

    /**
     * Depress all the keys
     */
    public void releaseAll(){

        // Remove all pointers
        for (int i = activePointers.size() - 1; i >= 0; i--) {
            PointF p = activePointers.valueAt(i);
            pointPool.release(p);
            activePointers.remove(activePointers.keyAt(i));
        }

        // Raise all keys
        for (int i = 0, ic = keys.size(); i < ic; i++){

            // Only keys that were down at the last touch pass get a key-up, so released keys are
            // not reported twice.
            if (keyUpListener != null && keys.get(i).wasPressed){
                keyUpListener.onKeyUp(keys.get(i).index);
            }

            Key k = keys.get(i);

            keys.get(i).wasPressed = false;
            k.isPressed = false;
        }

        invalidate();
    }

    /**
     * Customize keys
     *
     * @param keyCount Keys count
     * @param blackKeys Force the keys indexes marked as black keys
     * @param firstKey First key index from 0 to 87 inclusive
     */
    public void setKeys(int keyCount, Integer[] blackKeys, int firstKey){
        this.keyCount = keyCount;
        this.blackKeys = blackKeys;

        // Notify the release of keys that are still pressed
        if (keys != null){
            for (int i = 0, ic = keys.size(); i < ic; i++){
                if (keyUpListener != null && keys.get(i).wasPressed){
                    keyUpListener.onKeyUp(keys.get(i).index);
                }
            }
        }

        // Create keys
        keys = new ArrayList<>();
        for (int i = 0; i < keyCount; i++){
            // Colour comes from the list position and the index from firstKey; e.g. setKeys(13,
            // {1,3,6,8,10}, 39) gives 8 white keys and makes the second key, index 40, black.
            keys.add(new Key(firstKey +i, Arrays.asList(blackKeys).contains(i)?0:1, new RectF()));
        }

        // Before the first size change keyAreaWidth is zero, so these bounds collapse until
        // onSizeChanged lays the keys out again.
        layoutKeys();

        invalidate();
    }

    /**
     * Recalc keys position and size
     */
    protected void layoutKeys(){

        // Width is split among white keys only; e.g. 800 px and 8 white keys gives 100 px keys,
        // black keys 57.14 px wide and 1/1.75 of the height.
        float keyWidth = keyAreaWidth / (keyCount - blackKeys.length);
        float whiteKeyHeight = keyAreaHeight;
        float blackKeyWidth = keyWidth / 1.75f;
        float blackKeyHeight = keyAreaHeight / 1.75f;
        float x = getPaddingLeft();

        for (int i = 0, ic = keys.size(); i < ic; i++) {

            keys.get(i).bounds.top = getPaddingTop();

            if (keys.get(i).type == 1) {
                keys.get(i).bounds.bottom = getPaddingTop() + whiteKeyHeight;
                keys.get(i).bounds.left = x;
                keys.get(i).bounds.right = keys.get(i).bounds.left + keyWidth;
                x += keyWidth;
            } else {
                keys.get(i).bounds.bottom = getPaddingTop() + blackKeyHeight;
                // x is the right edge of the previous white key here, so the black key is centred
                // on the seam between two white keys.
                keys.get(i).bounds.left = x - 0.5f * blackKeyWidth;
                keys.get(i).bounds.right = keys.get(i).bounds.left + blackKeyWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Also guarantees onSizeChanged has built leftShade and rightShade, which the pressed
        // white keys need.
        if (keyAreaWidth <= 0 || keyAreaHeight <= 0){
            return;
        }

        int kc = keys.size();

        // Draw white keys at first
        for (int i = 0; i < kc; i++){

            // White keys are painted in a first pass so the black keys of the second pass sit on
            // top of them.
            if (keys.get(i).type == 1){

                RectF bounds = keys.get(i).bounds;   // Key rectangle

                // Draw key rect
                canvas.drawRect(bounds, keys.get(i).isPressed?pressedWhiteKeyPaint:whiteKeyPaint);

                // Draw shadow if not pressed
                if (!keys.get(i).isPressed){
                    canvas.drawRect(bounds.left, bounds.bottom - whiteShadowHeight, bounds.right, bounds.bottom, whiteShadowPaint);
                }else{
                    // Draw shade if pressed
                    canvas.drawBitmap(leftShade, bounds.left, 0, null);
                    // The right shade is aligned to the key's right edge, so both gradients darken
                    // toward the key's sides.
                    canvas.drawBitmap(rightShade, bounds.right-rightShade.getWidth(), 0, null);
                }

                // Draw border
                canvas.drawRect(bounds, outlinePaint);
            }
        }

        // Draw black keys
        for (int i = 0; i < kc; i++){

            if (keys.get(i).type == 0){
                RectF bounds = keys.get(i).bounds;

                // Draw key rect
                canvas.drawRect(bounds, keys.get(i).isPressed?pressedBlackKeyPaint:blackKeyPaint);

                // Draw shadow
                float shadowHeight = (!keys.get(i).isPressed)?blackShadowHeight:pressedBlackShadowHeight;
                // A pressed black key gets a shorter bottom strip, so it looks pushed down.
                canvas.drawRect(bounds.left, bounds.bottom-shadowHeight, bounds.right, bounds.bottom, blackShadowPaint);

                // Draw border
                canvas.drawRect(bounds, outlinePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float paddingX = getPaddingLeft() + getPaddingRight();
        float paddingY = getPaddingTop() + getPaddingBottom();

        keyAreaWidth = w - paddingX;
        keyAreaHeight = h - paddingY;

        if (keyAreaWidth <= 0 || keyAreaHeight <= 0){
            return;
        }

        layoutKeys();

        // Recalculate
        float keyWidth = keyAreaWidth/(keyCount - blackKeys.length);
        // Shades span the full key height and a sixth of a white key's width, truncated to whole
        // pixels; e.g. 100 px keys give 16 px wide shades.
        float shaderHeight = keyAreaHeight;
        float shaderWidth = keyWidth /6;

        Paint p = new Paint();
        p.setAntiAlias(true);

        // The previous bitmaps are recycled before being replaced.
        if (leftShade != null) { leftShade.recycle(); }
        leftShade = createGradientBitmap((int)shaderWidth, (int)shaderHeight, true, 0xff999999, pressedWhiteKeyPaint.getColor());

        if (rightShade != null) { rightShade.recycle(); }
        rightShade = createGradientBitmap((int)shaderWidth, (int)shaderHeight, true, pressedWhiteKeyPaint.getColor(), 0xff999999);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The action index only identifies the pointer that went down or up; ACTION_MOVE is
        // handled by looping over every pointer.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();

        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                PointF f = pointPool.acquire();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);
                activePointers.put(pointerId, f);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            { // a pointer was moved
                for (int size = event.getPointerCount(), i = 0; i < size; i++) {
                    // Ids not in the map are skipped, leaving only pointers that were recorded on
                    // a down event.
                    PointF point = activePointers.get(event.getPointerId(i));
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lifts every finger at once
                releaseAll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:{
                // Releases the lifted pointer's point back to the pool
                PointF f = activePointers.get(pointerId);
                pointPool.release(f);
                activePointers.remove(pointerId);
                break;
            }
        }

        // Pressed state is rebuilt from scratch on each event, so a key held by two fingers stays
        // pressed until both leave it.
        int kc = keys.size();
        for (int i = 0; i < kc; i++){
            keys.get(i).isPressed = false;
        }

        int pc = activePointers.size();
        for (int i = 0; i < pc; i++){
            PointF f = activePointers.valueAt(i);
            int keyIndex = keyAt(f);
            if (keyIndex >= 0){
                keys.get(keyIndex).isPressed = true;
            }
        }

        // A change is reported only when isPressed differs from wasPressed; a finger sliding from
        // key 40 to key 41 in one move sends onKeyDown(41) and onKeyUp(40) in the same pass.
        for (int i = 0, ic = keys.size(); i < ic; i++){
            if (this.keyDownListener != null && keys.get(i).isPressed && !keys.get(i).wasPressed){
                keyDownListener.onKeyDown(keys.get(i).index);
            }else if (this.keyUpListener != null && !keys.get(i).isPressed && keys.get(i).wasPressed){
                keyUpListener.onKeyUp(keys.get(i).index);
            }
            // Updated even without listeners, so a listener set later sees only changes from that
            // point on.
            keys.get(i).wasPressed = keys.get(i).isPressed;
        }

        invalidate();

        // Returning true for every event keeps later move and up events of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Set a listener for a key press
     */
    public void setOnKeyDownListener(final KeyDownListener listener){
        // Only one listener is kept; setting another replaces it, and null stops key-down
        // callbacks.
        keyDownListener = listener;
    }

    /**
     * Set a listener for a key release
     */
    public void setOnKeyUpListener(final KeyUpListener listener){
        keyUpListener = listener;
    }
}
