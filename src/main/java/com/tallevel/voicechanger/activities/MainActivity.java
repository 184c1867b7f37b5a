/*
 * The launcher screen: a toolbar with the navigation drawer's toggle, the drawer's entries and the
 * list of effects.
 */
package com.tallevel.voicechanger.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.tallevel.voicechanger.AppConfig;
import com.tallevel.voicechanger.EffectItem;
import com.tallevel.voicechanger.EffectsAdapter;
import com.tallevel.voicechanger.NavAdapter;
import com.tallevel.voicechanger.NavItem;
import com.tallevel.voicechanger.activities.base.BaseActivity;
import com.tallevel.voicechanger.kids.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends BaseActivity {

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected ListView drawerList;
    protected ListView effectsList;
    protected EffectsAdapter effectsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        drawerList = (ListView) findViewById(R.id.drawerListView);
        drawerList.setAdapter(new NavAdapter(this, new ArrayList<>(Arrays.asList(
                new NavItem(R.string.settings, R.drawable.nav_settings),
                new NavItem(R.string.saved_recordings, R.drawable.nav_saved_recordings),
                new NavItem(R.string.realtime_voice, R.drawable.nav_realtime),
                new NavItem(R.string.recommend_this_app, R.drawable.nav_recommend, true),
                new NavItem(R.string.contact_support, R.drawable.nav_support),
                new NavItem(R.string.about, R.drawable.nav_about)))));

        ArrayList<EffectItem> effects = new ArrayList<>(Arrays.asList(
                new EffectItem(R.string.effect_duck, R.drawable.icon_duck, 1900, false),
                new EffectItem(R.string.effect_et, R.drawable.icon_et, 2400, false),
                new EffectItem(R.string.effect_deep_voice, R.drawable.icon_deep_voice, 300, false),
                new EffectItem(R.string.effect_zombie, R.drawable.icon_zombie, 1600, false),
                new EffectItem(R.string.effect_underwater, R.drawable.icon_underwater, 1800, false),
                new EffectItem(R.string.effect_singing_chipmunks, R.drawable.icon_singing_chipmunks, 2000, false),
                new EffectItem(R.string.effect_intergalactic, R.drawable.icon_intergalactic, 3300, false),
                new EffectItem(R.string.effect_dragon, R.drawable.icon_dragon, 1200, false),
                new EffectItem(R.string.effect_fly, R.drawable.icon_fly, 2800, false),
                new EffectItem(R.string.effect_ghost, R.drawable.icon_ghost, 3200, false)));
        if (!AppConfig.kidsEdition) {
            effects.addAll(Arrays.asList(
                    new EffectItem(R.string.effect_jigsaw, R.drawable.icon_jigsaw, 700, false),
                    new EffectItem(R.string.effect_poltergeist, R.drawable.icon_poltergeist, 2100, false),
                    new EffectItem(R.string.effect_ghostface, R.drawable.icon_ghostface, 1400, false)));
        }
        effectsAdapter = new EffectsAdapter(this, effects);
        effectsList = (ListView) findViewById(R.id.effectsListView);
        effectsList.setAdapter(effectsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
