/*
 * Launches the app under Robolectric as a user's device would, driven by the manifest rather than
 * by names in the code. It grants every permission the manifest requests, resolves the launcher
 * activity from the package's launch intent, and runs that activity through setup. After one
 * second of looper time it renders the window's decor view into a bitmap of the view's own size
 * and writes it out as a PNG. It then walks the view tree depth first to print the texts.
 */
package com.tallevel.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): starts the application and the launcher activity that the manifest
 * names, prints the texts on its screen and saves a screenshot to target/screen.png. Left out of
 * the test run; run it with -Dtest=LaunchScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants exactly the permission list the manifest declares, so code guarded by a
        // permission check runs as if the user had accepted.
        shadowOf(app).grantPermissions(info.requestedPermissions);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so the command follows whichever
        // activity the manifest names; asSubclass throws ClassCastException if that class is not
        // an Activity.
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // setup() has already taken the activity through create, start, resume and visible; the
        // extra second lets posted and delayed main-thread work run before the screen is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so createBitmap throws if layout left
        // the view with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activityClass.getSimpleName() + ":");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view prunes its whole subtree, since nothing inside it is on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
