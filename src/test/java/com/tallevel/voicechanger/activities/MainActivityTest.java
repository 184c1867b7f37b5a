package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsToolbarEffectsAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof VoiceChangerApplication);
        assertTrue(StoragePaths.audioDir.endsWith("VoiceChangerWithEffects/audio"));
        assertNotNull(activity.getSupportActionBar());

        ListView effects = (ListView) activity.findViewById(R.id.effectsListView);
        assertEquals(10, effects.getAdapter().getCount());
        TextView firstTitle = (TextView) effects.getAdapter().getView(0, null, effects).findViewById(R.id.titleTextView);
        assertEquals("Duck", firstTitle.getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        }
        System.out.println("DBG visible=" + drawer.isDrawerVisible(GravityCompat.START) + " w=" + drawer.getWidth() + " " + activity.findViewById(R.id.drawerListView).getWidth() + " left=" + activity.findViewById(R.id.drawerListView).getLeft());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(6, ((ListView) activity.findViewById(R.id.drawerListView)).getAdapter().getCount());
    }
}
