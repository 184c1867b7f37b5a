package com.tallevel.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: does what Android does between the app's parts under Robolectric (starting the
 * services the app asks for, running the main looper while background work goes on), and gives
 * the microphone a tone in real time.
 */
public class AppDriver {
    public static final int TONE_RATE = 16000;

    /** Samples that the app read from the microphone in short buffers */
    public static volatile long shortSamplesRead;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The microphone gives a 440 Hz tone, as fast as real time */
    public static void toneMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / TONE_RATE));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                sleep(size * 1000L / 2 / TONE_RATE);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                sleep(size * 1000L / TONE_RATE);
                shortSamplesRead += size;
                return size;
            }
        });
    }

    /** Starts and stops the services that the app asked for since the last call */
    @SuppressWarnings("unchecked")
    public void pumpServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Clicks the row of a list, as a finger does */
    public static void clickRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Draws the activity, as the screen would, so that running animations go on */
    public static void drawFrames(Activity activity, int frames) {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
