/*
 * Starts the launcher activity from the manifest under Robolectric. If that activity finished
 * itself after starting another, it builds the second one instead, following just that one hop.
 * After idling the main looper it prints the visible text of the resulting view tree and draws the
 * decor view into a PNG.
 */
package com.rendalia.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric creates the Application that the manifest names, then
 * the launcher activity (and the one it hands on to), prints what the screen shows and saves a
 * picture of it to target/screen.png. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launch intent's component names the class that start() loads by reflection.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only one hand-off is followed; if the second activity also finishes and starts another,
        // the printout still shows the second.
        if (activity.isFinishing() && next != null) {
            activity = start(next);
        }
        // Runs pending main-looper work so content filled in by posted tasks is there before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getName());
        View decor = activity.getWindow().getDecorView();
        print(decor.getRootView(), "  ");

        // Sized to the laid-out decor view; with the 360 by 640 dp qualifiers at xhdpi's 2x
        // density, a full-screen decor would be 720 by 1280 pixels. NATIVE graphics mode makes
        // draw() produce real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // A relative path, so the file lands under target/ of the working directory the test runs
        // from.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped with its whole subtree. Each non-empty TextView,
        // including its subclasses, prints one line, all at the same indent because the indent is
        // passed down unchanged.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
