/*
 * Drives the real launch path in Robolectric and writes PNG pictures of the main and settings
 * screens for inspection; it asserts nothing. The settings screen is built from the very intent
 * the click produced, so it starts as the app would start it.
 */
package com.obnovia.obnovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obnovia.obnovia.activities.MainActivity;
import com.obnovia.obnovia.activities.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does, opens the settings screen from the main screen's settings
 * control, and saves a picture of each screen under target/screens/. Run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(main, "main");
        main.findViewById(R.id.bt_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        save(Robolectric.buildActivity(SettingActivity.class, intent).setup().get(), "settings");
    }

    private static void save(Activity activity, String name) throws IOException {
        // Runs any work posted to the main looper so the layout is complete before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size; native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
