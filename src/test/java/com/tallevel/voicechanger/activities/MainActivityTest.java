/*
 * Starts the main activity through resume and checks what it sets up at start: the application
 * class, where audio is kept, the toolbar, the effects list and the drawer. The drawer is opened
 * by the home item and given drawn frames so that its animation can finish.
 */
package com.tallevel.voicechanger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevel.voicechanger.AppDriver;
import com.tallevel.voicechanger.StoragePaths;
import com.tallevel.voicechanger.VoiceChangerApplication;
import com.tallevel.voicechanger.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarEffectsAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof VoiceChangerApplication);
        assertTrue(StoragePaths.audioDir.endsWith("VoiceChangerWithEffects/audio"));
        assertNotNull(activity.getSupportActionBar());

        ListView effects = (ListView) activity.findViewById(R.id.effectsListView);
        // The effect row is built straight from the adapter, so its title can be read without
        // laying the list out.
        assertEquals(10, effects.getAdapter().getCount());
        TextView firstTitle = (TextView) effects.getAdapter().getView(0, null, effects).findViewById(R.id.titleTextView);
        assertEquals("Duck", firstTitle.getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // The home item opens the drawer with an animation. Drawing 40 frames of 16 ms, 640 ms of
        // looper time, lets it finish before isDrawerOpen is checked.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppDriver.drawFrames(activity, 40);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(6, ((ListView) activity.findViewById(R.id.drawerListView)).getAdapter().getCount());
    }
}
