/*
 * Walks the app's screens the way a user would see them at launch. It starts the portal
 * replacement, which points the app at it, then builds the launcher activity, waits for answers,
 * prints the visible texts and saves a PNG. It then follows whatever activity that screen started.
 */
package com.ixrilix.residency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): the portal replacement, then the manifest's launcher activity under Robolectric.
 * Prints the texts on each screen it reaches and saves a PNG of it under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestPortal.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The walk ends when a screen starts no further activity, or after five screens.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Sixty rounds of 50 ms give each screen about three seconds; answers slower than that
            // are missing from the print and the PNG.
            for (int i = 0; i < 60; i++) {
                // lets the replacement's answers arrive on the main looper
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
            printTexts(root);
            save(root, new File("target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
            // This call also removes the intent from the shadow's queue.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // Returns before visiting children, so a hidden layout hides everything under it from the
        // print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets; without a hint that reads "[null]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        // Depth-first in child order, so the printed texts roughly follow the screen's layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // A view that has not been laid out reports 0, so the bitmap falls back to 480 by 800.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
