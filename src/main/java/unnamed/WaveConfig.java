/*
 * Static fields that one part of the app writes and the others read, with no locking. WaveRenderer
 * loads any bitmap that is still null and reads the settings on its GL thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Settings and bitmaps shared by the settings screen, the wallpaper engines and their renderers.
 */
public class WaveConfig {
    public static Bitmap shineBitmap;
    public static Bitmap stonesBitmap;
    public static Bitmap spectrumBitmap;

    public static int quality;
    public static int powerlink;
    public static int viscosity;
    public static int dropFrequency;
    public static int dropDepth;
    public static int fpsLimit;
    public static boolean vboEnabled;
    public static int brightness;

    public static Context appContext;
}
