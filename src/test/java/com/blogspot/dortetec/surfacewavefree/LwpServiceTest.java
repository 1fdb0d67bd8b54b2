/*
 * Robolectric tests of the live wallpaper service. Each test clears the SettingsStore singleton
 * and starts the service. The engine tests then create an engine and drive its WaveRenderer by
 * hand with onSurfaceCreated, onSurfaceChanged and onDrawFrame, in place of a GL thread. The
 * renderer, its simulation and its camera are read through ReflectionHelpers by their private
 * field names, so renaming those fields breaks these tests. Settings travel through WaveConfig's
 * static fields: the engine fills them from the store, and the renderer applies changes after
 * requestUpdate and a frame. The two static helpers are shared with SettingsActivityTest.
 */
package com.blogspot.dortetec.surfacewavefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.RippleSimulation;
import unnamed.SettingsStore;
import unnamed.ViewCamera;
import unnamed.WaveConfig;
import unnamed.WaveRenderer;

@RunWith(RobolectricTestRunner.class)
public class LwpServiceTest {

    private LwpService service;
    private WaveRenderer renderer;

    /**
     * A touch within 300 ms of the grid being built is ignored.
     */
    static void pauseForTouch() {
        try {
            // 350 ms clears the 300 ms window with 50 ms to spare; with a shorter sleep the next
            // touch is dropped and the dent checks fail.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of returning early, which could let the touch
            // fall inside the ignored window.
            throw new AssertionError(e);
        }
    }

    /**
     * Where the deepest node of the surface that was last stepped from lies on the screen.
     */
    static float[] deepestPointOnScreen(WaveRenderer renderer) {
        Object simulation = ReflectionHelpers.getField(renderer, "simulation");
        // Heights are indexed [row][column]; xs gives the world x of each column and ys the world
        // z of each row, as the vector below uses them.
        float[][] heights = ReflectionHelpers.getField(simulation, "prevHeight");
        float[] xs = ReflectionHelpers.getField(simulation, "xs");
        float[] ys = ReflectionHelpers.getField(simulation, "ys");
        int deepestX = 0, deepestY = 0;
        for (int y = 0; y < heights.length; y++) {
            for (int x = 0; x < heights[0].length; x++) {
                // Strict < keeps the first of equal minima, so a flat map yields node (0, 0).
                if (heights[y][x] < heights[deepestY][deepestX]) {
                    deepestX = x;
                    deepestY = y;
                }
            }
        }
        ViewCamera camera = ReflectionHelpers.getField(renderer, "camera");
        float[] clip = new float[4];
        // The node is projected at height 0 rather than at its dented height, so only its place
        // across the surface counts.
        Matrix.multiplyMV(clip, 0, camera.mvpMatrix, 0, new float[]{xs[deepestX], 0, ys[deepestY], 1}, 0);
        // Dividing by w gives device coordinates, which are mapped from -1..1 onto viewport[2] by
        // viewport[3], with y flipped because screen y grows downward: x/w = -0.5 on a width of
        // 480 gives 120, and y/w = -0.5 on a height of 800 gives 600.
        return new float[]{(clip[0] / clip[3] + 1) / 2 * camera.viewport[2], (1 - clip[1] / clip[3]) / 2 * camera.viewport[3]};
    }

    @Before
    public void newProcess() {
        // Without this, SettingsStore.getInstance would hand back the store from an earlier test
        // instead of building a new one, as a fresh process would.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        service = Robolectric.setupService(LwpService.class);
    }

    /**
     * Creates an engine as the wallpaper manager would, and has its renderer draw a first frame as
     * the GL thread would.
     */
    private WallpaperService.Engine startEngine() {
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // Lifecycle calls in the order the wallpaper framework makes them: create, then visible,
        // before the renderer is read from the service.
        engine.onVisibilityChanged(true);
        renderer = ReflectionHelpers.getField(service, "renderer");
        renderer.onSurfaceCreated(null, null);
        // A 480 x 800 portrait surface; the touch points and scroll pixels in the tests below are
        // chosen for this size.
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        return engine;
    }

    private Object simulation() {
        return ReflectionHelpers.getField(renderer, "simulation");
    }

    @Test
    public void engineLoadsStoredSettingsAndBitmaps() {
        SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        // Index 0 is a placeholder, so the array index equals the store key; the config array
        // below lists the fields in key order, with 1 meaning vboEnabled is true.
        int[] stored = {0, 3, 40, 9, 15, 7, 25, 1, 60};
        for (int key = 1; key <= 8; key++) {
            store.writeInt(key, stored[key]);
        }
        // Cleared first, so the width check proves that onCreateEngine loaded the bitmap itself.
        WaveConfig.stonesBitmap = null;
        service.onCreateEngine();
        int[] config = {0, WaveConfig.quality, WaveConfig.powerlink, WaveConfig.viscosity, WaveConfig.dropFrequency,
                WaveConfig.dropDepth, WaveConfig.fpsLimit, WaveConfig.vboEnabled ? 1 : 0, WaveConfig.brightness};
        assertArrayEquals(stored, config);
        assertEquals(64, WaveConfig.stonesBitmap.getWidth());
        assertNotNull(WaveConfig.shineBitmap);
        assertNotNull(WaveConfig.spectrumBitmap);
    }

    @Test
    public void touchDentsTheWaterWhereTouchedAndScrollsPushWavesFromTheirSide() {
        WallpaperService.Engine engine = startEngine();
        // If FLAG_NOT_TOUCHABLE were set, the wallpaper would receive no touch events.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        pauseForTouch();
        // (120, 600) is a quarter of the way across and three quarters of the way down the 480 x
        // 800 surface.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 600, 0));
        renderer.onDrawFrame(null);
        // The dent appears on the frame after the one that follows the touch, and it is read from
        // prevHeight, so two frames are needed.
        renderer.onDrawFrame(null);
        float[] dent = deepestPointOnScreen(renderer);
        assertEquals(120, dent[0], 12);
        assertEquals(600, dent[1], 12);

        // Far rows at the top of the screen, away from the dent and the first drop.
        float[] sides = new float[2];
        for (float offset : new float[]{0.5f, 0.25f}) {
            // xPixels follows the offset at 480 pixels per unit: 0.5 gives -240 and 0.25 gives
            // -120.
            engine.onOffsetsChanged(offset, 0, 0.25f, 0, (int) (-offset * 480), 0);
            renderer.onDrawFrame(null);
            float[][] heights = ReflectionHelpers.getField(simulation(), "prevHeight");
            int last = heights[0].length - 1;
            sides[0] = heights[3][6];
            sides[1] = heights[3][last - 6];
            // Moving to 0.5 must lift column 6 of row 3 above 0.005 and leave the opposite column
            // below it; moving back to 0.25 must lift the opposite column.
            assertTrue(offset > 0.4f ? sides[0] > 0.005f && sides[1] < 0.005f : sides[1] > 0.005f);
        }
    }

    @Test
    public void settingsReachTheSimulationOnTheNextFrame() {
        startEngine();
        // Width before the change, kept to show that quality 5 builds a wider grid.
        int sizeX = ReflectionHelpers.getField(simulation(), "sizeX");
        WaveConfig.quality = 5;
        WaveConfig.powerlink = 100;
        WaveConfig.viscosity = 100;
        WaveConfig.dropFrequency = 100;
        WaveConfig.dropDepth = 100;
        WaveConfig.vboEnabled = true;
        // Changes to WaveConfig take effect only once requestUpdate is followed by a frame.
        renderer.requestUpdate();
        renderer.onDrawFrame(null);
        RippleSimulation simulation = (RippleSimulation) simulation();
        // These are the top of each range. Viscosity 100 gives damping 0.1 and a step of (2 - 0.1)
        // / 4 = 0.475, the largest step that RippleSimulationTest finds bounded for that damping.
        // Drop frequency 100 gives dropChance 10, and drop depth 100 gives reflectThreshold 1.
        assertEquals((2 - 0.1f) / 4, simulation.stepScale, 1e-6);
        assertEquals(0.1f, simulation.damping, 1e-6);
        assertEquals(10f, simulation.dropChance, 1e-6);
        assertEquals(1f, simulation.reflectThreshold, 1e-6);
        assertTrue((int) ReflectionHelpers.getField(simulation, "sizeX") > sizeX);
        assertTrue(simulation.isUsingVbo());

        // The reference taken above is checked again, so the renderer must change the same
        // RippleSimulation instead of replacing it.
        WaveConfig.vboEnabled = false;
        renderer.requestUpdate();
        renderer.onDrawFrame(null);
        assertFalse(simulation.isUsingVbo());
    }

    @Test
    public void defaultsGiveTheSimulationsOwnValuesAndEveryQualityAValidGrid() {
        startEngine();
        // With the store cleared, the engine's default settings must reproduce a directly built
        // simulation's constructor values exactly, with a delta of 0.
        RippleSimulation fresh = new RippleSimulation(-0.5f, 0.5f, 0.1f, 0, -0.5f, 0.5f, 0.1f, 0, new ViewCamera(10, 10));
        RippleSimulation simulation = (RippleSimulation) simulation();
        assertEquals(fresh.stepScale, simulation.stepScale, 0);
        assertEquals(fresh.damping, simulation.damping, 0);
        assertEquals(fresh.dropChance, simulation.dropChance, 0);
        assertEquals(fresh.reflectThreshold, simulation.reflectThreshold, 0);

        // Portrait, tall, landscape and tablet sizes, each tried at every quality from 0 to 5.
        for (int[] size : new int[][]{{480, 800}, {1080, 2400}, {2400, 1080}, {768, 1024}}) {
            for (WaveConfig.quality = 0; WaveConfig.quality <= 5; WaveConfig.quality++) {
                renderer.onSurfaceChanged(null, size[0], size[1]);
                renderer.onDrawFrame(null);
                int sizeX = ReflectionHelpers.getField(simulation(), "sizeX");
                int sizeY = ReflectionHelpers.getField(simulation(), "sizeY");
                // Each side needs at least 40 cells, and the (sizeX + 1) x (sizeY + 1) vertices
                // must fit in 65536, the count that 16-bit indices can address: 255 x 255 cells
                // give 256 x 256 = 65536.
                assertTrue(sizeX >= 40 && sizeY >= 40 && (sizeX + 1) * (sizeY + 1) <= 65536);
            }
        }
    }

    @Test
    public void destroyStopsTheThreads() throws Exception {
        WallpaperService.Engine engine = startEngine();
        Thread glThread = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "glView"), "mGLThread");
        engine.onDestroy();
        // This is checked right away, so the GL thread must have ended by the time onDestroy
        // returns.
        assertFalse(glThread.isAlive());

        // The renderer's drawing thread is told to stop when the service goes.
        AtomicBoolean interrupted = new AtomicBoolean();
        CountDownLatch drawn = new CountDownLatch(1);
        // Drawing on this thread makes it the renderer's drawing thread; its 60 s sleep can end
        // early only through an interrupt.
        Thread drawing = new Thread(() -> {
            renderer.onDrawFrame(null);
            drawn.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        });
        drawing.start();
        // The frame must be drawn on the new thread before the service is destroyed.
        drawn.await();
        service.onDestroy();
        // The wait is bounded: if no interrupt comes, the flag stays false and the test fails
        // after 5 s instead of 60.
        drawing.join(5000);
        assertTrue(interrupted.get());
    }
}
