/*
 * Draws a sound file as a waveform inside a rounded box, with coloured position markers, and
 * reports touched positions as sample indices. onSizeChanged works out the drawing area, the
 * number of waveform lines and an offscreen bitmap. Once a file has been set, the next onDraw
 * starts a background task that reads 16-bit samples into one minimum/maximum pair per line. While
 * that task runs, onDraw shows a progress bar. Once it ends, the levels are painted into the
 * bitmap once, and later frames reuse it. The totalFrames given to setSoundFile is the scale that
 * markers and touches both use.
 */
package com.tallevel.voicechanger.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.util.DialogHelper;
import com.tallevel.voicechanger.util.WavWriter;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;

public class WaveformView extends View {

    /**
     * Position indicator kept in the markers array. clearMarker only turns visible off, so the
     * colour set earlier is still returned by getMarkerColor.
     */
    private static class Marker {
        public boolean visible;
        public int color;
        public int sampleIndex;
        public int style;
    }

    /**
     * Per-line levels from the loader, normalised to about -1..1 by the division by 32768. maxAbs
     * is the largest magnitude seen so far, and onDraw uses it to stretch the wave.
     */
    private static class WaveData {
        public float [] mins;
        public float [] maxs;
        public float maxAbs;

        public WaveData(int numPoints){
            this.mins = new float[numPoints];
            this.maxs = new float[numPoints];
            this.maxAbs = 0;
        }

        public int size(){
            return mins == null ? 0 : mins.length;
        }

        /**
         * Each line's min is at most 0 and its max at least 0, because the loader starts both from
         * 0. Example: min -0.25, max 0.5 raises maxAbs to 0.5 if it was lower.
         */
        public void setSample(int index, float min, float max){
            this.mins[index] = min;
            this.maxs[index] = max;

            final float maxAbs = Math.max(Math.abs(min), Math.abs(max));
            if (maxAbs > this.maxAbs) this.maxAbs = maxAbs;
        }
    }

    public static interface OnPositionListener {
        void onPositionSelected(int sampleIndex);
    }

    public static final int MARKER_STYLE_LINE = 0;
    public static final int MARKER_STYLE_PIN = 1;

    protected String filePath;
    protected int progress = 0;
    protected int totalFrames;
    protected int lineCount;

    protected float drawWidth;
    protected float drawHeight;
    protected float lineWidth;
    protected float strokeWidth;
    protected float bottomMargin;
    protected float verticalPadding;
    protected float borderWidth;
    protected float cornerRadius;

    protected Paint borderPaint;
    protected Paint backgroundPaint;
    protected Paint overlayPaint;
    protected Paint wavePaint;
    protected Paint markerPaint;
    protected Path markerPath;

    /**
     * Stays null until the first onDraw that can load. onDraw only starts a load when this is
     * null, and reloadWaveform only restarts one when the previous task has FINISHED.
     */
    protected AsyncTask<String, Integer, WaveData> loadTask;
    protected WaveData waveData;
    protected Bitmap waveBitmap;
    protected Canvas waveCanvas;
    protected RectF borderRect;
    protected RectF backgroundRect;
    protected SparseArray<Marker> markers;
    protected OnPositionListener touchListener;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pixel sizes are computed once from fixed values through DialogHelper.dpToPx. lineWidth
        // is also the horizontal step between waveform lines.
        this.lineWidth = DialogHelper.dpToPx(1f, context);
        this.strokeWidth = DialogHelper.dpToPx(2f, context);
        this.bottomMargin = DialogHelper.dpToPx(16f, context);
        this.verticalPadding = DialogHelper.dpToPx(4f, context);
        this.borderWidth = DialogHelper.dpToPx(2f, context);
        this.cornerRadius = DialogHelper.dpToPx(10f, context);

        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(this.borderWidth);
        this.borderPaint.setColor(0xFF2196F3);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(0xFFFFFFFF);

        this.overlayPaint = new Paint();
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setColor(0xFFFFFF);

        this.wavePaint = new Paint();
        this.wavePaint.setAntiAlias(true);
        this.wavePaint.setStyle(Paint.Style.FILL);
        this.wavePaint.setStrokeWidth(this.lineWidth);
        this.wavePaint.setColor(0xFF2196F3);

        this.markerPaint = new Paint();
        this.markerPaint.setAntiAlias(true);
        this.markerPaint.setStrokeWidth(this.strokeWidth);

        this.markerPath = new Path();

        this.markers = new SparseArray<Marker>();
    }

    public void setOnTouchEvent(OnPositionListener listener) {
        this.touchListener = listener;
    }

    /**
     * Inverse of indexToX, clamped to 0..totalFrames. Example: paddingLeft 10, drawWidth 300,
     * totalFrames 48000, x 160 gives 150/300*48000 = 24000. Before the first layout, drawWidth is
     * 0 and the result is 0.
     */
    protected int xToIndex(float x){
        return (this.drawWidth == 0) ? 0 :
                (x <= getPaddingLeft() ? 0 :
                        (x - getPaddingLeft() >= this.drawWidth ? this.totalFrames :
                            (int)((x - getPaddingLeft()) / this.drawWidth * this.totalFrames)));
    }

    public int getMarkerColor(int markerIndex){
        final Marker marker = this.markers.get(markerIndex);
        return marker != null ? marker.color : 0;
    }

    /**
     * A task that was cancelled reaches FINISHED without onPostExecute, so progress stays below
     * 100. This call restarts loading only in that case; a completed load is left alone.
     */
    public void reloadWaveform(){
        if (this.filePath != null && this.lineCount > 0 && this.progress < 100 && this.loadTask != null &&
                this.loadTask.getStatus() == AsyncTask.Status.FINISHED){
            this.runAsyncTask(this.filePath, this.lineCount);
        }
    }

    /**
     * markerIndex is just a key chosen by the caller. Setting an existing key overwrites that
     * marker and makes it visible again.
     */
    public void setMarker(int markerIndex, int color, int sampleIndex, int style){
        Marker marker = this.markers.get(markerIndex);
        if (marker == null){
            marker = new Marker();
            this.markers.put(markerIndex, marker);
        }

        marker.visible = true;
        marker.color = color;
        marker.sampleIndex = sampleIndex;
        marker.style = style;

        this.invalidate();
    }

    /**
     * Only stores the values. Loading starts from onDraw, and only if no task has been created
     * yet.
     */
    public void setSoundFile(String filePath, int totalFrames){
        this.filePath = filePath;
        this.totalFrames = totalFrames;
    }

    public void cancelLoading(){
        if (this.loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
    }

    public void clearMarker(int markerIndex){
        final Marker marker = this.markers.get(markerIndex);
        if (marker != null) marker.visible = false;
        this.invalidate();
    }

    /**
     * Clearing waveCanvas makes onDraw repaint the bitmap from the new data once the task
     * finishes. The line count travels as a String because the task's parameters are Strings, and
     * it is parsed back below.
     */
    protected void runAsyncTask(String filePath, int numLines){
        if (AppConfig.debugLogging) Log.v("VOICE_CHANGER", "WaveformView -> runAsyncTask");
        waveCanvas = null;
        loadTask = new AsyncTask<String, Integer, WaveData>(){
            @Override
            protected WaveData doInBackground(String... params) {
                final String filePath = params[0];
                final int numLines = Integer.parseInt(params[1]);
                WaveData waveData = new WaveData(numLines);
                int line = 0;
                FileInputStream fis = null;
                try {
                    if (numLines == 0) throw new Exception("WaveformView: numLines is 0");
                    fis = new FileInputStream(filePath);
                    FileChannel channel = fis.getChannel();

                    // The result is bytes of sample data per line, not frames. Example: 100000
                    // data bytes over 300 lines gives 333.
                    int framesPerLine = (int)(channel.size() - WavWriter.headerSize) / numLines;

                    // An even count keeps each 16-bit sample's two bytes inside one read, so 333
                    // becomes 332.
                    if (framesPerLine % 2 == 1) framesPerLine--;

                    final int bufferSize = 4096;
                    int skipSize = 0;
                    // At most 4096 bytes are read per line and the rest of the line's span is
                    // skipped. Example: 10000 bytes per line reads 4096 and skips 5904, so long
                    // files cost no more to scan.
                    if (framesPerLine > bufferSize) {
                        skipSize = framesPerLine - bufferSize;
                        framesPerLine = bufferSize;
                    }
                    if (framesPerLine < 2) throw new Exception("WaveformView: sound file length is too short");

                    byte[] buf = new byte[framesPerLine];
                    fis.skip(WavWriter.headerSize);

                    int len = 0;

                    // Each read is meant to fill one line, and the loop stops after numLines
                    // lines, at end of file or on cancellation. A short final read still counts as
                    // a line.
                    while((len = fis.read(buf)) != -1 && line < numLines && !isCancelled()){
                        if (len < 2) break;

                        int[] sdata = new int[len / 2];

                        int j = 0;

                        // 16-bit little-endian PCM samples
                        for(int i = 0; i < sdata.length; i++){
                            if (isCancelled()) break;

                            int res = buf[j++] & 0xff;
                            // The high byte keeps its sign when shifted, so the pair forms a
                            // signed value. Example: bytes 0x00, 0x80 give 0 + (-128 << 8) =
                            // -32768, which becomes -1.0 after division.
                            res += buf[j++] << 8;
                            sdata[i] = res;
                        }

                        int minValue = 0;
                        int maxValue = 0;

                        for (int i = 0; i < sdata.length; i++) {
                            if (isCancelled()) break;

                            if (sdata[i] > maxValue) maxValue = sdata[i];
                            if (sdata[i] < minValue) minValue = sdata[i];
                        }

                        if (!isCancelled()){
                            waveData.setSample(line, minValue / 32768f, maxValue / 32768f);

                            if (skipSize > 0) fis.skip(skipSize);
                        }

                        // This is computed before line is incremented, so the last update is below
                        // 100. Only onPostExecute sets progress to 100, and that is what switches
                        // onDraw from the bar to the wave.
                        int progress = (int)(line * 100f / numLines);
                        publishProgress(progress);

                        line++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Lines that could not be read are left flat
                for(; line < numLines; line++){
                    if (isCancelled()) break;

                    waveData.setSample(line, 0, 0);
                }

                return waveData;
            }

            // Runs on the UI thread, and only when the task was not cancelled.
            protected void onPostExecute(WaveData waveData){
                if (AppConfig.debugLogging) Log.v("VOICE_CHANGER", "WaveformView -> AsyncTask.onPostExecute");
                super.onPostExecute(waveData);
                WaveformView.this.waveData = waveData;
                WaveformView.this.progress = 100;
                WaveformView.this.invalidate();
            }

            protected void onProgressUpdate(Integer... values){
                super.onProgressUpdate(values);
                WaveformView.this.progress = values[0];
                WaveformView.this.invalidate();
            }

            @Override
            protected void onCancelled() {
                if (AppConfig.debugLogging) Log.v("VOICE_CHANGER", "WaveformView -> AsyncTask.onCancelled");

                super.onCancelled();
            }
        };
        loadTask.execute(new String[]{filePath, Integer.toString(numLines)});
    }

    /**
     * Maps a sample index linearly onto the drawing width, clamped to its two edges. Example: with
     * totalFrames 48000 and drawWidth 300, index 24000 lands 150 px right of paddingLeft.
     */
    protected float indexToX(int index){
        return (this.totalFrames == 0) ? 0 :
                (index <= 0 ? getPaddingLeft() :
                        (index >= this.totalFrames ? getPaddingLeft() + this.drawWidth :
                                getPaddingLeft() + index / (float)this.totalFrames * this.drawWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until onSizeChanged reports a positive area, the rects and bitmap below do not exist
        // yet.
        if (this.drawWidth <= 0 || this.drawHeight <= 0) return;

        // borderRect is pushed out by half the stroke width, so the border lies just outside the
        // background drawn over it next.
        canvas.drawRoundRect(this.borderRect, this.cornerRadius, this.cornerRadius, this.borderPaint);
        canvas.drawRoundRect(this.backgroundRect, this.cornerRadius, this.cornerRadius, this.backgroundPaint);

        // The first load starts here, not in setSoundFile, because lineCount is only known after
        // layout.
        if (this.filePath != null && this.lineCount > 0 && this.loadTask == null)
            this.runAsyncTask(this.filePath, this.lineCount);

        if (this.progress < 100 || this.waveData == null){

            // The bar sits halfway down the box, which excludes the bottom margin, and grows from
            // the left in proportion to progress.
            final float y = getPaddingTop() + (this.drawHeight - this.bottomMargin) * 0.5f;
            canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + this.drawWidth * (this.progress / 100f), y, this.wavePaint);

        }else{

            // The bitmap is painted only when waveCanvas is null. After a load or a resize the
            // steps below run once, and later frames just blit the bitmap.
            if (this.waveCanvas == null){
                if (AppConfig.debugLogging) Log.v("VOICE_CHANGER", "WaveFormview -> Dibujando Waveform...");

                this.waveCanvas = new Canvas(this.waveBitmap);

                final float yScale = (this.drawHeight - this.verticalPadding * 2 - this.bottomMargin) * 0.5f;
                // Bitmap coordinates: the bitmap is drawn at the padding offset
                final float midy = this.verticalPadding + yScale;
                // Scaling by the largest peak stretches the loudest point to full height, so quiet
                // recordings still fill the box. A silent or unread wave (no peak) scales by 0.
                final float maxAbsScale = this.waveData.maxAbs > 0 ? 1f / this.waveData.maxAbs : 0f;

                for (int i = 0, len = waveData.size(); i < len; i++) {
                    // Clamping to half a line width gives silent lines a thin visible stroke. The
                    // min bar is drawn below midy and the max bar above it, because canvas y grows
                    // downward.
                    final float minY = Math.min(-this.lineWidth * 0.5f, this.waveData.mins[i] * maxAbsScale * yScale);
                    final float maxY = Math.max(this.lineWidth * 0.5f, this.waveData.maxs[i] * maxAbsScale * yScale);

                    final float x = i * this.lineWidth;

                    this.waveCanvas.drawLine(x, midy, x, midy - minY, this.wavePaint);
                    this.waveCanvas.drawLine(x, midy, x, midy - maxY, this.wavePaint);
                }
            }

            canvas.drawBitmap(this.waveBitmap, getPaddingLeft(), getPaddingTop(), null);
        }

        // Markers draw after the wave, so they appear on top of it. Hidden markers stay in the
        // array and are skipped here.
        for (int i = 0; i < this.markers.size(); i++){
            final Marker marker = this.markers.valueAt(i);
            if (marker.visible){
                final float x = this.indexToX(marker.sampleIndex);
                // A line marker stops at the bottom of the box. A pin marker reaches the bottom of
                // the whole area so its triangle can sit in the bottom margin.
                final float yBottom = getPaddingTop() + this.drawHeight - (marker.style == MARKER_STYLE_LINE ? this.bottomMargin : 0f);

                this.markerPaint.setColor(marker.color);

                canvas.drawLine(x, getPaddingTop(), x, yBottom, this.markerPaint);

                if (marker.style == MARKER_STYLE_PIN){
                    this.markerPath.reset();

                    final float mH = this.bottomMargin;
                    final float mW = mH / 2f;

                    // The triangle's tip touches the box bottom and its base, bottomMargin wide,
                    // sits at the bottom edge of the area.
                    this.markerPath.moveTo(x, getPaddingTop() + this.drawHeight - this.bottomMargin);
                    this.markerPath.lineTo(x + mW, getPaddingTop() + this.drawHeight);
                    this.markerPath.lineTo(x - mW, getPaddingTop() + this.drawHeight);
                    this.markerPath.close();

                    canvas.drawPath(this.markerPath, this.markerPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final float xpad = getPaddingLeft() + getPaddingRight();
        final float ypad = getPaddingTop() + getPaddingBottom();
        this.drawWidth = w - xpad;
        this.drawHeight = h - ypad;

        if (this.drawWidth <= 0 || this.drawHeight <= 0) return;

        // One waveform line per unit returned by DialogHelper.pxToDp, rounded up. onDraw places
        // line i at i * lineWidth.
        this.lineCount = (int)Math.ceil(DialogHelper.pxToDp(this.drawWidth, getContext()) / 1f);

        // The old bitmap is released and a new one sized to the area is made. Clearing waveCanvas
        // makes onDraw repaint the wave at the new size from the existing data.
        if (this.waveBitmap != null) this.waveBitmap.recycle();
        this.waveBitmap = Bitmap.createBitmap((int)this.drawWidth, (int)this.drawHeight, Bitmap.Config.ARGB_8888);
        this.waveCanvas = null;

        // Both rects leave out bottomMargin, which holds the marker pins.
        this.borderRect = new RectF(getPaddingLeft() - this.borderWidth / 2f, getPaddingTop() - this.borderWidth / 2f,
                getPaddingLeft() + this.drawWidth + this.borderWidth / 2f,
                getPaddingTop() + this.drawHeight - this.bottomMargin + this.borderWidth / 2f);

        this.backgroundRect = new RectF(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + this.drawWidth, getPaddingTop() + this.drawHeight - this.bottomMargin);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                // Each down or move event sends the touch's sample index, clamped to
                // 0..totalFrames. Returning true for every event keeps the move events coming
                // after a down.
                if (this.touchListener != null) this.touchListener.onPositionSelected(this.xToIndex(event.getX()));
                break;


            default:break;

        }
        return true;
    }
}
