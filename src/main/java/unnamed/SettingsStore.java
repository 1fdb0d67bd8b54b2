/*
 * Reads and writes the integer settings in one preferences file, through a single instance per
 * process that holds the application context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The eight settings, kept in the app's SharedPreferences under their keys 1 to 8.
 */
public class SettingsStore {
    /**
     * Defaults by key: quality, powerlink, viscosity, drop frequency, drop depth, fps limit, VBO
     * flag and brightness. WaveRenderer turns them into the values RippleSimulation starts with.
     */
    private static final int[] DEFAULTS = {0, 2, 30, 8, 20, 5, 30, 0, 50};

    private static SettingsStore instance;

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        // The method is synchronized, so two threads cannot build two instances. Using the
        // application context keeps the instance from holding an activity.
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public int readInt(int key) {
        // Index 0 is padding so that keys index the array directly: key 1 gives quality default 2,
        // and key 6 gives fps 30. A key above 8 throws.
        return preferences.getInt(String.valueOf(key), DEFAULTS[key]);
    }

    public void writeInt(int key, int value) {
        // apply writes to disk in the background, but readInt sees the new value at once.
        preferences.edit().putInt(String.valueOf(key), value).apply();
    }
}
