/*
 * Runs the app from its launcher intent under Robolectric and follows the chain of screens it
 * opens, printing each activity's name and saving a PNG of it under target/screens. Each round
 * pumps the looper, draws the screen to a file, then builds the next started activity from its
 * intent. The walk ends at the first round that starts nothing with a component, and then the test
 * server is stopped.
 */
package com.syvetor.nsaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvetor.nsaster.activity.ActivitySplash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host starts NSAApplication, then the launcher activity; every activity the app
 * starts is followed, its name printed and its screen written to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends JobTestSupport {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server.baseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivitySplash.class);
        Activity activity = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        // n numbers the screenshots so the files sort in the order the screens appeared.
        for (int n = 1; activity != null; n++) {
            System.out.println("Activity: " + activity.getClass().getName());
            // pump gives each screen time to load before it is drawn.
            pump(3000);
            screenshot(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = null;
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        server.stop();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // Width and height are raised to at least 1, since Bitmap.createBitmap refuses a zero size
        // for a root view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + file.getPath());
    }
}
