/*
 * Drives the app's start by hand in Robolectric, taking the place of the launcher, the wallpaper
 * host and the GL thread. It then draws the settings screen into a PNG file. Native graphics mode
 * makes that drawing produce real pixels.
 */
package com.blogspot.dortetec.surfacewavefree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, doing the host's part: the launcher opens SettingsActivity, the
 * wallpaper manager creates and shows LwpService's engine, a GL thread has the renderers draw a few
 * frames. Saves a picture of the settings screen as target/settings-screen.png.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();

        LwpService service = Robolectric.setupService(LwpService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The host would call onCreate and onVisibilityChanged; here the test calls them with the
        // engine's own holder.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        for (Object owner : new Object[]{activity, service}) {
            // Each owner keeps its renderer in a field named renderer, read by reflection. GL10
            // and EGLConfig are passed as null because WaveRenderer makes only static GLES20
            // calls.
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(owner, "renderer");
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 480, 800);
            // The first frame runs applySettings, and the other four take the plain draw path.
            for (int frame = 0; frame < 5; frame++) {
                renderer.onDrawFrame(null);
            }
        }

        // The whole content of the scrolling screen, not only the part that fits the window.
        View screen = (View) activity.findViewById(R.id.preview_text).getParent();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen saved as target/settings-screen.png");
    }
}
