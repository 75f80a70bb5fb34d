/*
 * Runs the app as a launch would, with no assertions. It builds Main from a launcher intent while
 * StandInServer is up and lets its main looper work for a while. It then prints every non-empty
 * visible text and renders the content view into target/screen.png. Native graphics mode and the
 * fixed screen qualifiers make the picture real pixels at a known size.
 */
package net.cydefen.petplanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start: launches Main as the launcher does, runs its main looper, prints the
 * screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        StandInServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // Thirty rounds of 100 ms idle on the looper clock, each followed by a 50 ms real sleep,
        // give 3 s of looper time. The real sleeps also give background work wall time to post its
        // results before the screen is read.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View screen = main.getWindow().getDecorView();
        System.out.println("== 桌宠计划 ==");
        for (String text : MainTest.texts(screen, new ArrayList<>())) {
            if (!text.isEmpty()) System.out.println(text);
        }
        View content = main.findViewById(android.R.id.content);
        // The bitmap takes the content view's laid-out width and height, so drawing must come
        // after setup has run layout.
        Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(shot));
        // FileOutputStream does not create directories, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
