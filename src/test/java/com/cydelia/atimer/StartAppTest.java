/*
 * Builds MainActivity through Robolectric's full lifecycle with native graphics, lays its decor
 * view out at a fixed 480 by 800 pixels, draws it into a bitmap, writes that as a PNG named
 * screenshot.png, and checks the window is shown.
 */
package com.cydelia.atimer;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would (MainActivity created, started, resumed and visible) and
 * writes a screenshot of its window to the build folder (README: starting the app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        // Linked before each test, ahead of setup(), which runs the activity's onCreate at once.
        HostData.link(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsAndShowsTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // Measure and layout are done by hand with EXACTLY specs so the view draws at the bitmap's
        // 480 by 800 size.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The folder comes from the buildDirectory system property; if that is unset, new
        // File(null, name) resolves against the working directory.
        File file = new File(System.getProperty("buildDirectory"), "screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when the PNG cannot be written, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(activity.getWindow().getDecorView().isShown());
    }
}
