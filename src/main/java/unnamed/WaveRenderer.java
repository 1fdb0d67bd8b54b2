/*
 * Draws RippleSimulation's surface with an OpenGL ES 2 shader and three textures. On the GL
 * thread, onSurfaceCreated builds the shader and textures. onSurfaceChanged then builds the camera
 * and a new simulation sized to the screen, and onDrawFrame throttles the frame rate, applies
 * pending settings and draws. onDrawFrame relies on both earlier calls. Other callers only set the
 * volatile updatePending flag or forward touches and scrolls to the current simulation.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the rippling water of WaveConfig. Settings reach the simulation on the GL thread, on the
 * frame after requestUpdate.
 */
public class WaveRenderer implements GLSurfaceView.Renderer {

    /**
     * Grid intervals by quality along the shorter side of the grid.
     */
    private static final int[] QUALITY_INTERVALS = {40, 50, 64, 80, 100, 128};

    /**
     * The grid spans the camera's view of the water: from z = -1.25 at the top of the screen to
     * z = 1 at the bottom, and x within ±1.2 times the aspect ratio.
     */
    private static final float GRID_FAR = -1.25f, GRID_NEAR = 1f;

    /**
     * The uniform used here is declared in the separate header list given to ShaderProgram in
     * onSurfaceCreated. Each vertex brings its position, its normal and an a_laplas value that the
     * fragment shader colours by.
     */
    private static final String[] VERTEX_SHADER = {
            "attribute float a_x;",
            "attribute float a_y;",
            "attribute float a_z;",
            "attribute vec3 a_normal;",
            "attribute float a_laplas;",
            "varying vec3 v_position;",
            "varying vec3 v_normal;",
            "varying float v_laplas;",
            "void main() {",
            "    v_position = vec3(a_x, a_y, a_z);",
            "    v_normal = a_normal;",
            "    v_laplas = a_laplas;",
            "    gl_Position = u_modelViewProjectionMatrix * vec4(a_x, a_y, a_z, 1.0);",
            "}"
    };

    /**
     * Adds three layers: the stones, a highlight read from the shine strip by how close the normal
     * lies to the half vector, and a spectrum colour weighted by v_laplas. For example, v_laplas
     * 0.004 reads the spectrum at 0.7 with crest 0.4, and from 0.01 up the crest is 1.
     */
    private static final String[] FRAGMENT_SHADER = {
            "varying vec3 v_position;",
            "varying vec3 v_normal;",
            "varying float v_laplas;",
            "void main() {",
            "    vec3 normal = normalize(v_normal);",
            // The stones lie under the grid and are seen shifted by the slope of the surface.
            "    vec3 stones = texture2D(u_stones, v_position.xz * vec2(0.4, 0.44) + vec2(0.5, 0.55) + normal.xz * 0.2).rgb;",
            "    vec3 toLight = normalize(uf_lightPosition - v_position);",
            "    vec3 toEye = normalize(uf_camera - v_position);",
            "    float highlight = max(dot(normal, normalize(toLight + toEye)), 0.0);",
            "    vec3 shine = texture2D(u_shine, vec2(highlight, 0.5)).rgb * highlight * highlight;",
            "    vec3 spectrum = texture2D(u_spectrum, vec2(clamp(0.5 + v_laplas * 50.0, 0.0, 1.0), 0.5)).rgb;",
            "    float crest = clamp(abs(v_laplas) * 100.0, 0.0, 1.0);",
            "    gl_FragColor = vec4((stones + shine + spectrum * crest * 0.3) * u_brightness, 1.0);",
            "}"
    };

    private ShaderProgram shader;
    private Texture shine, stones, spectrum;
    private ViewCamera camera;
    private RippleSimulation simulation;
    private float halfWidth;
    /**
     * Set by requestUpdate from other threads and read on the GL thread, hence volatile. It starts
     * true so the first frame applies the settings.
     */
    private volatile boolean updatePending = true;
    private Thread thread;
    private long lastFrameTime;

    /**
     * Loads the bitmaps that no wallpaper engine has loaded yet, so a preview shows them too.
     */
    public static WaveRenderer create(Context context) {
        // The bitmaps live in shared static fields, so each decodes once per process. If
        // decodeResource gives null, the Texture built from it reports itself invalid.
        if (WaveConfig.shineBitmap == null) {
            WaveConfig.shineBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.shine1);
        }
        if (WaveConfig.stonesBitmap == null) {
            WaveConfig.stonesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable._stones);
        }
        if (WaveConfig.spectrumBitmap == null) {
            WaveConfig.spectrumBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.spectr11);
        }
        return new WaveRenderer();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The GL thread is recorded here and again each frame, for getThread.
        thread = Thread.currentThread();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        shader = new ShaderProgram(
                new ArrayList<>(Arrays.asList("uniform mat4 u_modelViewProjectionMatrix;")), VERTEX_SHADER,
                new ArrayList<>(Arrays.asList("precision mediump float;", "uniform vec3 uf_camera;",
                        "uniform vec3 uf_lightPosition;", "uniform sampler2D u_stones;", "uniform sampler2D u_shine;",
                        "uniform sampler2D u_spectrum;", "uniform float u_brightness;")), FRAGMENT_SHADER);
        shine = new Texture(WaveConfig.shineBitmap);
        stones = new Texture(WaveConfig.stonesBitmap);
        spectrum = new Texture(WaveConfig.spectrumBitmap);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        ScreenInfo.width = width;
        ScreenInfo.height = height;
        camera = new ViewCamera(width, height);
        // Half the grid's width, in the same units as the 2.25 depth: 480 by 800 gives 0.72.
        halfWidth = 1.2f * width / height;
        if (simulation != null) {
            // The old simulation's buffers are freed before it is replaced; on the first call
            // there is none.
            simulation.releaseBuffers();
        }
        simulation = new RippleSimulation(-halfWidth, halfWidth, gridSpacing(), 0, GRID_FAR, GRID_NEAR, gridSpacing(), 0, camera);
        // The new simulation gets the current settings on the next frame.
        updatePending = true;
    }

    private float gridSpacing() {
        // Divides the shorter span by the quality's interval count: at 480 by 800 and quality 2
        // this is 1.44 / 64 = 0.0225. It depends on halfWidth, so it only means something after
        // onSurfaceChanged.
        return Math.min(2 * halfWidth, GRID_NEAR - GRID_FAR) / QUALITY_INTERVALS[WaveConfig.quality];
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        thread = Thread.currentThread();
        waitForFrameTime();
        if (updatePending) {
            // The flag is cleared before applying, so a request that arrives during applySettings
            // is kept for the next frame.
            updatePending = false;
            applySettings();
        }
        // Uniforms are set on every frame, and the stones, shine and spectrum textures take units
        // 0, 1 and 2.
        shader.setMvpMatrix(camera.mvpMatrix);
        ViewCamera.Position eye = camera.getEyePosition();
        shader.setCameraUniform(eye.x, eye.y, eye.z);
        shader.setLightPositionUniform(0.5f, 3f, -1f);
        shader.bindTexture(stones, "u_stones", 0);
        shader.bindTexture(shine, "u_shine", 1);
        shader.bindTexture(spectrum, "u_spectrum", 2);
        // Brightness 50 gives a factor of 1.0, and 100 doubles the colour.
        shader.setFloatUniform(WaveConfig.brightness / 50f, "u_brightness");
        simulation.draw(shader);
    }

    /**
     * Keeps to at most fpsLimit frames a second.
     */
    private void waitForFrameTime() {
        // 1000 / fpsLimit is whole milliseconds: 30 gives 33, which keeps the rate at or below
        // about 30 frames a second.
        long wait = lastFrameTime + 1000 / WaveConfig.fpsLimit - SystemClock.uptimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the GL thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
        // The time is read after the sleep, so the next frame's wait counts from now.
        lastFrameTime = SystemClock.uptimeMillis();
    }

    /**
     * Maps each control's range onto the simulation: powerlink 1..100 to a step of 0.005..0.5,
     * viscosity 1..100 to a damping of 0.001..0.1, drop frequency 1..100 to 0.1..10 % a frame and
     * drop depth 1..100 to 0.01..1. With damping, the wave step stays bounded only while the step
     * is at most (2 - damping) / 4, so a larger one is cut to that.
     */
    private void applySettings() {
        simulation.setParameters(-halfWidth, halfWidth, gridSpacing(), 0, GRID_FAR, GRID_NEAR, gridSpacing(), 0);
        simulation.damping = WaveConfig.viscosity / 1000f;
        // Example: powerlink 30 and viscosity 8 give a step of 0.15 and damping of 0.008.
        // Powerlink 100 would give 0.5, which is cut to 0.498.
        simulation.stepScale = Math.min(WaveConfig.powerlink / 200f, (2 - simulation.damping) / 4);
        // Drop frequency 20 gives 2.0.
        simulation.dropChance = WaveConfig.dropFrequency / 10f;
        simulation.reflectThreshold = WaveConfig.dropDepth / 100f;
        simulation.setUseVbo(WaveConfig.vboEnabled);
    }

    public void requestUpdate() {
        updatePending = true;
    }

    /**
     * The framework recycles the event after dispatch, so the simulation keeps a copy. The event
     * is local to the view at offsetX, offsetY in its parent; the copy is placed in the parent's
     * coordinates, from which the simulation takes the offsets away again.
     */
    public void onTouch(MotionEvent event, int offsetX, int offsetY) {
        // No simulation exists before the first onSurfaceChanged, so events that arrive earlier
        // are dropped.
        if (simulation != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.offsetLocation(offsetX, offsetY);
            simulation.onTouch(copy, offsetX, offsetY);
        }
    }

    public void setOffsets(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        if (simulation != null) {
            simulation.onScroll(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }
    }

    public void release() {
        // Does nothing if no surface has been sized yet.
        if (simulation != null) {
            simulation.releaseBuffers();
        }
    }

    public Thread getThread() {
        // Null until onSurfaceCreated; after that, the thread that last ran a GL callback.
        return thread;
    }
}
