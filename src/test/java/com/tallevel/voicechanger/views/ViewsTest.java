/*
 * Checks the custom views by laying them out at fixed sizes and feeding them synthetic touches. It
 * covers the waveform's drawing of loud, silent and unreadable WAV files and its mapping from
 * touch to sample; the piano's key down and up reports, including multi-touch and cancel; and the
 * piano map's selection around a touch. The waveform tests use Robolectric's native graphics mode
 * so that pixels of the drawn bitmap can be compared.
 */
package com.tallevel.voicechanger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.util.WavWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static void layout(View view, int width, int height) {
        // EXACTLY specs and a layout at the origin give the view exactly width by height without a
        // parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event with no meta state, whose down time and event time are both the
        // current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Counts the y positions where columns x1 and x2 differ. 0 means the two columns are drawn
     * identically.
     */
    private static int differingRows(Bitmap bitmap, int x1, int x2) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x1, y) != bitmap.getPixel(x2, y)) count++;
        }
        return count;
    }

    /** Lays the waveform of a one-second 16 kHz file out at 200 x 100, lets it load, and draws it */
    private static Bitmap drawLoaded(final WaveformView view, File wav) throws Exception {
        view.setSoundFile(wav.getPath(), 16000);
        layout(view, 200, 100);
        // The first draw goes to a throwaway bitmap. Only the draw made after progress reaches 100
        // is returned.
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        AppDriver.waitFor(() -> view.progress == 100, 5000);
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformReadsTheSamplesAndReportsTheTouchedPosition() throws Exception {
        // One second at 16 kHz: loud first half, silent second half
        File wav = new File(AppDriver.app().getCacheDir(), "wave.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            WavWriter.writeWavHeader(out, (short) 1, 16000, 16, (short) 16, 32000);
            for (int i = 0; i < 16000; i++) {
                // DataOutputStream writes big-endian, but WAV samples are little-endian, hence
                // reverseBytes. Samples 0 to 7999 alternate between +16000 and -16000, and samples
                // 8000 to 15999 are 0, so 16000 two-byte samples fill the 32000 data bytes.
                out.writeShort(Short.reverseBytes(i < 8000 ? (short) (i % 2 == 0 ? 16000 : -16000) : 0));
            }
        }
        final WaveformView view = new WaveformView(AppDriver.app(), null);

        // Drawn, the loud half's lines stand out from the silent half's, which are all alike
        Bitmap drawn = drawLoaded(view, wav);
        // On the 200 px width, x 50 lies in the loud half and x 150 in the silent half, while x
        // 140 and x 160 are both silent.
        assertTrue(differingRows(drawn, 50, 150) > 25);
        assertEquals(0, differingRows(drawn, 140, 160));

        final List<Integer> touched = new ArrayList<>();
        view.setOnTouchEvent(touched::add);
        touch(view, MotionEvent.ACTION_DOWN, 100, 50);
        // x 100 is half of 200 px, so the reported sample is about 8000 of 16000, within 200.
        assertEquals(8000, touched.get(0), 200);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformOfASilentOrUnreadableFileShowsTheMidline() throws Exception {
        File silent = new File(AppDriver.app().getCacheDir(), "silent.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(silent))) {
            WavWriter.writeWavHeader(out, (short) 1, 16000, 16, (short) 16, 32000);
            // 32000 zero bytes make one second of silent 16-bit samples.
            out.write(new byte[32000]);
        }
        // A file that does not exist must draw the same way as the silent one.
        for (File file : new File[]{silent, new File(silent.getParent(), "missing.wav")}) {
            WaveformView view = new WaveformView(AppDriver.app(), null);
            Bitmap drawn = drawLoaded(view, file);
            // The midline row lies halfway down the height above the bottom margin, offset by the
            // top padding.
            int midline = (int) (view.getPaddingTop() + (view.drawHeight - view.bottomMargin) * 0.5f);
            int stroked = 0;
            // x 20 through 179 is 160 columns, and each one must have a visible pixel on that row.
            for (int x = 20; x < 180; x++) {
                if (Color.alpha(drawn.getPixel(x, midline)) > 0) stroked++;
            }
            assertEquals(160, stroked);
        }
    }

    @Test
    public void pianoReportsKeyPressesAndReleases() {
        PianoView piano = new PianoView(AppDriver.app(), null);
        // Five of the twelve keys are listed as black, so seven white keys share the 700 px, 100
        // px each. The reported indices start at 40.
        piano.setKeys(12, new Integer[]{1, 3, 6, 8, 10}, 40);
        layout(piano, 700, 200);
        final List<String> events = new ArrayList<>();
        piano.setOnKeyDownListener(index -> events.add("down " + index));
        piano.setOnKeyUpListener(index -> events.add("up " + index));

        // Low on the first white key, then high between the first two white keys: the black one
        touch(piano, MotionEvent.ACTION_DOWN, 50, 190);
        touch(piano, MotionEvent.ACTION_MOVE, 100, 20);
        touch(piano, MotionEvent.ACTION_UP, 100, 20);
        // Low at x 50 is key 40. High at x 100 is the black key between the first two white keys,
        // index 1 of the twelve, so 41. The move releases 40 before pressing 41.
        assertEquals("[down 40, up 40, down 41, up 41]", events.toString());

        // Two fingers on white keys, then the parent takes the gesture: both keys come up
        events.clear();
        touch(piano, MotionEvent.ACTION_DOWN, 50, 190);
        MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[0].x = 50;
        fingers[1].x = 250;
        // The second finger at x 250 is on the third white key, which is index 4 of the twelve
        // after indices 0 and 2, so it reports 44.
        fingers[0].y = fingers[1].y = 190;
        int[] ids = {0, 1};
        long now = SystemClock.uptimeMillis();
        // Pointer index 1 goes in the action's pointer-index bits, which marks the second finger
        // as the one going down.
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, fingers, 0, 1, 1, 0, 0, 0, 0));
        piano.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 2, ids, fingers, 0, 1, 1, 0, 0, 0, 0));
        // The cancel releases the keys in the order they went down.
        assertEquals("[down 40, down 44, up 40, up 44]", events.toString());
    }

    @Test
    public void pianoMapSelectsTheKeysAroundTheTouch() {
        PianoMapView map = new PianoMapView(AppDriver.app(), null);
        layout(map, 520, 100);
        final List<PianoMapView.Selection> selections = new ArrayList<>();
        map.setOnTouchEvent(selections::add);

        // 52 white keys across 520 px: x 305 is white key 30, and zoom 1 shows 11 keys from 25
        touch(map, MotionEvent.ACTION_DOWN, 305, 50);
        PianoMapView.Selection selection = selections.get(0);
        // Subtracting the black keys leaves the number of white keys shown.
        assertEquals(11, selection.visibleKeyCount - selection.blackKeyPositions.size());
        assertEquals(42, selection.firstVisibleIndex);
    }
}
