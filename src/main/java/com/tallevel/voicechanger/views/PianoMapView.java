package com.tallevel.voicechanger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A piano with 88 keys simulation view
 */
public class PianoMapView extends View {

    /**
     * Result of getSelectionKeys: a window of consecutive keys starting at a white key, with
     * firstVisibleIndex as an index into all 88 keys and blackKeyPositions as offsets within the
     * window.
     */
    public static class Selection{
        public ArrayList<Integer> blackKeyPositions = new ArrayList<>();
        public int firstVisibleIndex = -1;
        public int visibleKeyCount = 0;
    }

    /**
     * Callback when the selected keys are modified
     */
    public interface SelectionListener{
        /**
         * Is invoked when the selected keys are modified
         */
        void onSelectionChanged(Selection selection);
    }

    /**
     * Represents a piano key
     */
    private static class Key {
        protected int kind;         // 0 = black, 1 = white
        protected boolean pressed;
        protected RectF bounds;

        public Key(int kind, RectF bounds) {
            this.kind = kind;
            this.bounds = bounds;
            pressed = false;
        }
    }

    /**
     * Zero-based indices into the 88 keys; 36 entries, so 88 - blackKeys.length = 52 white keys,
     * the unit used for firstKey and zoom counts.
     */
    public final static Integer[] blackKeys = {1,4,6,9,11,13,16,18,21,23,25,28,30,33,35,37,40,42,45,47,49,52,54,57,59,61,64,66,69,71,73,76,78,81,83,85};  // Keys of the "black" type of the 88 keys
    /**
     * Counts of white keys shown per zoom level; a higher index shows fewer keys, so it zooms in
     * further.
     */
    public final static int[] zoomKeyCounts = {14,11,7};   // Possible number of keys that can be seen with the current zoom value
    protected SelectionListener listener;
    /**
     * Counted in white keys, not in the 88-key index; kept within 0..52 - visible count by
     * onTouchEvent.
     */
    protected int firstKey = 19;
    protected int zoomIndex = 0;
    protected ArrayList<Key> keys;
    protected Paint outlinePaint;
    protected Paint whiteKeyPaint;
    protected Paint blackKeyPaint;
    protected Paint selectionPaint;
    protected Paint pressedWhiteKeyPaint;
    protected Paint pressedBlackKeyPaint;
    protected Paint shadePaint;
    protected float keyAreaWidth;
    protected float keyAreaHeight;

    public PianoMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The stored zoom index is used as is and is not range checked here, unlike setZoomIndex.
        zoomIndex = PreferenceHelper.getIntPref(context,"pizooind",1);

        keys = new ArrayList<>();
        for (int i = 0; i < 88; i++){
            // Arrays.asList over an Integer array allows contains(i) with autoboxing; an int[]
            // would not match.
            keys.add(new Key(Arrays.asList(blackKeys).contains(i)?0:1, new RectF()));
        }

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(DialogHelper.dpToPx(2, context));

        whiteKeyPaint = new Paint();
        whiteKeyPaint.setAntiAlias(true);
        whiteKeyPaint.setStyle(Paint.Style.FILL);
        whiteKeyPaint.setColor(Color.WHITE);

        blackKeyPaint = new Paint();
        blackKeyPaint.setAntiAlias(true);
        blackKeyPaint.setStyle(Paint.Style.FILL);
        blackKeyPaint.setColor(Color.BLACK);

        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorEffectBg));
        selectionPaint.setStrokeWidth(DialogHelper.dpToPx(2, context));

        pressedWhiteKeyPaint = new Paint();
        pressedWhiteKeyPaint.setAntiAlias(true);
        pressedWhiteKeyPaint.setStyle(Paint.Style.FILL);
        pressedWhiteKeyPaint.setColor(0xffBBDEFB);

        pressedBlackKeyPaint = new Paint();
        pressedBlackKeyPaint.setAntiAlias(true);
        pressedBlackKeyPaint.setStyle(Paint.Style.FILL);
        pressedBlackKeyPaint.setColor(0xff2196F3);

        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x44000000);
    }

    /**
     * Sets a new zoom value
     * @param zoomIndex 0 for example is the first value of {@link #zoomKeyCounts}
     */
    private void setZoomIndex(int zoomIndex){
        if (zoomIndex < 0 || zoomIndex >= zoomKeyCounts.length){
            return;
        }

        this.zoomIndex = zoomIndex;

        // Pulls the window back when it would pass the last white key, e.g. zoom 14 with firstKey
        // 40 gives 40+14 >= 52, so firstKey becomes 38.
        if (firstKey+zoomKeyCounts[this.zoomIndex] >= (88 - blackKeys.length)){
            firstKey = (88 - blackKeys.length) - zoomKeyCounts[this.zoomIndex];
        }
        invalidate();

        PreferenceHelper.setIntPref(getContext(), "pizooind",this.zoomIndex);
    }

    /**
     * Returns the key index at x position considering only the ones that belong to the same type of the key of the "firstKey" index
     */
    protected int keyIndexAt(float x){

        // Number of white keys
        int keyCount = 88 - blackKeys.length;

        // Before layout the width is zero, and the division below would give NaN or infinity.
        if (keyAreaWidth == 0){
            return 0;
        }

        if (x <= getPaddingLeft()){
            return 0;
        }

        // Check if last key was hit
        if (x - getPaddingLeft() >= keyAreaWidth){
            return keyCount - 1;
        }

        // Maps x to a white key, e.g. with a 520 px key area, x - padding = 105 gives 105/520*52 =
        // 10.
        int ret = (int)((x - getPaddingLeft())/keyAreaWidth*keyCount);

        // Rounding can land exactly on keyCount, which would point one past the last white key.
        if (ret == keyCount){
            ret -= 1;
        }

        return ret;
    }

    /**
     * Zoom in
     */
    public void zoomIn(){
        if (canZoomIn()) {
            setZoomIndex(zoomIndex + 1);
        }
    }

    /**
     * Mark a key as highlighted or not
     * @param index Key index from 0 to 87 inclusive
     * @param pressed If the key should be set as highlighted or not
     */
    public void setKeyPressed(int index, boolean pressed){
        // Skips the redraw when the state is unchanged; an index outside 0..87 throws from
        // ArrayList.get.
        if (keys.get(index).pressed != pressed){
            keys.get(index).pressed = pressed;
            invalidate();
        }
    }

    /**
     * Reset zoom to the minimum possible level
     */
    public void resetZoom(){
        setZoomIndex(0);
    }

    /**
     * @return true if possible to zoom in more or false otherwise
     */
    public boolean canZoomIn(){
        return zoomIndex < (zoomKeyCounts.length-1);
    }

    /**
     * Obtains the currently selected keys
     * @return An instance of {@link PianoMapView.Selection}
     */
    public Selection getSelectionKeys(){

        Selection ret = new Selection();

        int firstIndex = 0;
        int visibleWhiteCount = 0;
        int visibleIndex = 0;
        // Walks all 88 keys, counting white keys in firstIndex until the count reaches firstKey;
        // from there on every key is part of the window.
        for (int i = 0; i < keys.size(); i++) {

            // If first key found
            if (firstIndex >= firstKey) {

                // Set first index, if not set
                if (ret.firstVisibleIndex == -1) {
                    ret.firstVisibleIndex = i;
                }

                if (keys.get(i).kind == 1) {
                    visibleWhiteCount++;
                } else if (keys.get(i).kind == 0) {
                    ret.blackKeyPositions.add(visibleIndex);
                }
                visibleIndex++;
            }

            // Counted after the window check, so the white key whose count equals firstKey is the
            // first one included.
            if (keys.get(i).kind == 1) {
                firstIndex++;
            }

            // If last key was found, check if next key is a black key
            if (visibleWhiteCount == zoomKeyCounts[zoomIndex]) {
                // A black key right after the last visible white key overlaps it on screen, so it
                // is included in the window.
                if ((i < keys.size() - 1) && keys.get(i + 1).kind == 0) {
                    ret.blackKeyPositions.add(visibleIndex);
                    visibleIndex++;
                }
                break;
            }
        }

        ret.visibleKeyCount = visibleIndex;

        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes not yet set by onSizeChanged, or padding larger than the view, leave no area to
        // draw into.
        if (keyAreaWidth <= 0 || keyAreaHeight <= 0){
            return;
        }

        int kc = keys.size();
        Key selectedKey = null;

        // First key of the selected keys
        int firstIndex  = 0;
        // White keys are drawn first so the narrower black keys painted afterwards sit on top of
        // them.
        for (int i = 0; i < kc; i++){
            if (keys.get(i).kind == 1){
                if (firstIndex == firstKey){
                    selectedKey = keys.get(i);
                }
                RectF bounds = keys.get(i).bounds;
                canvas.drawRect(bounds, keys.get(i).pressed?pressedWhiteKeyPaint:whiteKeyPaint);
                canvas.drawRect(bounds, outlinePaint);
                firstIndex++;
            }
        }

        for (int i = 0; i < kc; i++){
            if (keys.get(i).kind == 0){
                RectF bounds = keys.get(i).bounds;
                canvas.drawRect(bounds, keys.get(i).pressed?pressedBlackKeyPaint:blackKeyPaint);
                canvas.drawRect(bounds, outlinePaint);
            }
        }

        // Draw current selection
        if (selectedKey != null){
            // The selection spans zoomKeyCounts[zoomIndex] white key widths starting at the
            // firstKey-th white key.
            int rectWidthMultiplier = zoomKeyCounts[zoomIndex];
            float singleRectWidth = selectedKey.bounds.right - selectedKey.bounds.left;

            // Selection
            canvas.drawRect(
                selectedKey.bounds.left,
                selectedKey.bounds.top,
                selectedKey.bounds.left + (singleRectWidth * rectWidthMultiplier),
                selectedKey.bounds.bottom,
                selectionPaint
            );

            // Shade of left portion
            canvas.drawRect(
                    keys.get(0).bounds.left,
                    keys.get(0).bounds.top,
                    selectedKey.bounds.left,
                    selectedKey.bounds.bottom,
                    shadePaint
            );

            // Shade of right portion
            canvas.drawRect(
                    selectedKey.bounds.left + (singleRectWidth * rectWidthMultiplier),
                    selectedKey.bounds.top,
                    keys.get(keys.size()-1).bounds.right,
                    selectedKey.bounds.bottom,
                    shadePaint
            );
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

        // All white keys share the same width; black keys are centred on the boundary between two
        // white keys.
        float keyWidth = keyAreaWidth/(88 - blackKeys.length);
        float whiteKeyHeight = keyAreaHeight;
        float blackKeyWidth = keyWidth /1.75f;
        float blackKeyHeight = keyAreaHeight/1.75f;
        float x = getPaddingLeft();

        for (int i = 0, ic = keys.size(); i < ic; i++){

            keys.get(i).bounds.top = getPaddingTop();

            if (keys.get(i).kind == 1){
                keys.get(i).bounds.bottom = getPaddingTop() + whiteKeyHeight;
                keys.get(i).bounds.left = x;
                keys.get(i).bounds.right = keys.get(i).bounds.left +keyWidth;
                x += keyWidth;
            }else {
                keys.get(i).bounds.bottom = getPaddingTop() + blackKeyHeight;
                keys.get(i).bounds.left = x - 0.5f * blackKeyWidth;
                keys.get(i).bounds.right = keys.get(i).bounds.left + blackKeyWidth;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE){

            int kc = zoomKeyCounts[zoomIndex];        // Number of keys to display
            int selectableKeyCount = 88 - blackKeys.length; // Number of white keys

            // Centres the window on the touched white key, e.g. touching white key 30 at zoom 7
            // gives 30 - 3 = 27.
            firstKey = keyIndexAt(event.getX()) - kc/2; // Set first key taking into account where it was touched

            if (firstKey < 0){
                firstKey = 0;
            }

            // Stops the window at the last white key so the selection never runs past the
            // keyboard.
            if (firstKey > selectableKeyCount - kc){
                firstKey = selectableKeyCount - kc;
            }

            // Refresh
            invalidate();

            // Fire listener if exists
            if (listener != null) {
                Selection selectKeys = getSelectionKeys();

                listener.onSelectionChanged(selectKeys);
            }
        }
        // Always consumes the event so MOVE events keep coming after DOWN.
        return true;
    }

    /**
     * @param listener Set the listener in charge of handling selection changes
     */
    public void setOnTouchEvent(final SelectionListener listener){
        this.listener = listener;
    }
}
