/*
 * Shared static width and height in pixels, rewritten on every surface change.
 */
package unnamed;

/**
 * Size of the surface being drawn, set by WaveRenderer before a RippleSimulation is built.
 */
public class ScreenInfo {
    public static int width;
    public static int height;
}
