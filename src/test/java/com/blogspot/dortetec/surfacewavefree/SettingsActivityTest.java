/*
 * Robolectric tests of the settings screen. Each test clears the SettingsStore singleton, builds
 * SettingsActivity through its lifecycle and works its views by id, tapping sliders, clicking rows
 * and parsing the labels. Store keys 1 to 8, WaveConfig's static fields and the controls must
 * agree, and a reopened activity must show what was saved. The preview test borrows
 * LwpServiceTest's helpers to drive the activity's renderer by hand. The link and exit tests read
 * the intents the activity started from its Robolectric shadow.
 */
package com.blogspot.dortetec.surfacewavefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.SettingsStore;
import unnamed.WaveConfig;
import unnamed.WaveRenderer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Indexed by store key; 0 marks keys without a slider: index 0 is unused, key 1 (quality) is a
     * radio list and key 7 (VBO) is a checkbox.
     */
    private static final int[] SLIDERS = {0, 0, R.id.slide_set_powerlink, R.id.slide_set_viscosity,
            R.id.slide_set_dropfrequency, R.id.slide_set_dropdepth, R.id.slide_set_fpslimit, 0, R.id.slide_set_bright};

    @Before
    public void newProcess() {
        // Clearing the singleton makes each test read a new store rather than one left over from
        // an earlier test.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
    }

    private SettingsActivity open() {
        // setup() runs the activity through create, start and resume until it is visible, so the
        // views have the sizes the taps and the preview use.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private SettingsStore store() {
        return SettingsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart; a SeekBar moves its progress to where
        // it is touched.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int shownValue(SettingsActivity activity, int sliderId) {
        // Each slider row is a ViewGroup with the label at child 0 and the SeekBar at child 1.
        TextView ask = (TextView) ((ViewGroup) activity.findViewById(sliderId)).getChildAt(0);
        String text = ask.getText().toString();
        // The value is the text after the last space, so a label ending in " 57" gives 57.
        return Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
    }

    @Test
    public void showsNameVersionAndAPreviewThatRipplesWhereTouched() {
        SettingsActivity activity = open();
        // Compared exactly, including the space before the line break.
        assertEquals("\"Rippling Water\" version 1.0 \nPreview: touch the water",
                ((TextView) activity.findViewById(R.id.preview_text)).getText().toString());

        ViewGroup frame = activity.findViewById(R.id.opengl_frame);
        assertTrue(frame.getChildAt(0) instanceof GLSurfaceView);
        WaveRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        // The renderer gets the frame's own size as its surface.
        renderer.onSurfaceChanged(null, frame.getWidth(), frame.getHeight());
        renderer.onDrawFrame(null);
        int[] place = new int[2];
        frame.getLocationInWindow(place);
        LwpServiceTest.pauseForTouch();
        // The activity receives window coordinates, so the frame's offset in the window is added;
        // the dent is then expected at the frame-local point (width / 4, height / 2).
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                place[0] + frame.getWidth() / 4f, place[1] + frame.getHeight() / 2f, 0));
        // The dent is made on the frame after the one that follows the touch.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        float[] dent = LwpServiceTest.deepestPointOnScreen(renderer);
        // The dent must be within 12 pixels of the touch.
        assertEquals(frame.getWidth() / 4f, dent[0], 12);
        assertEquals(frame.getHeight() / 2f, dent[1], 12);
    }

    @Test
    public void eachControlSetsConfigAndStoreAndShowsOnReopen() {
        SettingsActivity activity = open();
        for (int key = 2; key <= 8; key++) {
            if (key != 7) {
                SeekBar bar = (SeekBar) ((ViewGroup) activity.findViewById(SLIDERS[key])).getChildAt(1);
                // Tapped at 90 % of the track, near the top of each range.
                tap(bar, bar.getWidth() * 0.9f, bar.getHeight() / 2f);
            }
        }
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.list_selector_quality)).getChildAt(1);
        // Row 4 of the quality list sets quality 4.
        rows.getChildAt(4).performClick();
        // The checkbox starts unchecked, so this click turns VBOs on.
        activity.findViewById(R.id.check_vbo_enabled).performClick();

        int[] shown = new int[9];
        for (int key = 2; key <= 8; key++) {
            if (key != 7) {
                shown[key] = shownValue(activity, SLIDERS[key]);
                // Each value a label shows must also have been written under its key.
                assertEquals(shown[key], store().readInt(key));
            }
        }
        // At 90 % of the track, the frame limit must land in (50, 60] and brightness in (80, 100].
        assertTrue(shown[6] > 50 && shown[6] <= 60);
        assertTrue(shown[8] > 80 && shown[8] <= 100);
        // Key 7 stays 0 here and in shown, so the loop skips VBO, which is checked on its own
        // below.
        int[] config = {0, WaveConfig.quality, WaveConfig.powerlink, WaveConfig.viscosity, WaveConfig.dropFrequency,
                WaveConfig.dropDepth, WaveConfig.fpsLimit, 0, WaveConfig.brightness};
        // No label shows quality, so the clicked row index is filled in by hand.
        shown[1] = 4;
        for (int key = 1; key <= 8; key++) {
            assertEquals(shown[key], config[key]);
        }
        assertEquals(4, store().readInt(1));
        assertEquals(1, store().readInt(7));
        assertTrue(WaveConfig.vboEnabled);

        // A second activity on the same store must restore every control from the saved values.
        SettingsActivity reopened = open();
        for (int key = 2; key <= 8; key++) {
            if (key != 7) {
                assertEquals(shown[key], shownValue(reopened, SLIDERS[key]));
            }
        }
        ViewGroup reopenedRows = (ViewGroup) ((ViewGroup) reopened.findViewById(R.id.list_selector_quality)).getChildAt(1);
        assertTrue(((RadioButton) reopenedRows.getChildAt(4)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.check_vbo_enabled)).isChecked());
    }

    @Test
    public void storedValuesLoadWithoutBeingWrittenAgain() {
        // Only keys 1 and 6 are stored; the others fall back to defaults, such as brightness 50
        // and VBO off.
        store().writeInt(1, 5);
        store().writeInt(6, 12);
        SettingsActivity activity = open();
        assertEquals(5, WaveConfig.quality);
        assertEquals(12, WaveConfig.fpsLimit);
        assertEquals(12, shownValue(activity, R.id.slide_set_fpslimit));
        assertEquals(50, WaveConfig.brightness);
        assertEquals(50, shownValue(activity, R.id.slide_set_bright));
        assertFalse(WaveConfig.vboEnabled);
        // The "settings" preferences still hold exactly the two written entries, so loading values
        // and setting up the controls wrote nothing back.
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getAll().size());
    }

    @Test
    public void linkRowsOpenMarketPagesAndIgnoreAMissingMarket() {
        SettingsActivity activity = open();
        int[] rows = {R.id.image_text_full_version, R.id.image_text_dancing_shapes, R.id.image_text_dancing_shapes_free,
                R.id.image_text_magic_distortion, R.id.image_text_magic_distortion_free, R.id.image_text_colorful_wave,
                R.id.image_text_colorful_wave_free, R.id.image_text_rating};
        // Parallel to rows: each row opens the market page of the package with this suffix, and
        // the rating row opens surfacewavefree.
        String[] pages = {"surfacewave", "dancingshapes", "dancingshapesfree", "magicdistortion", "magicdistortionfree",
                "colorfulwave", "colorfulwavefree", "surfacewavefree"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("market://details?id=com.blogspot.dortetec." + pages[i], started.getDataString());
        }

        // With this set, Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, as on a device without a market app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.image_text_rating).performClick();
        // The click must absorb that exception, so the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitAndBackFinishAndOpenTheChooserWithThisWallpaper() {
        // The exit button and the back key must behave the same way.
        for (boolean back : new boolean[]{false, true}) {
            SettingsActivity activity = open();
            if (back) {
                activity.onBackPressed();
            } else {
                activity.findViewById(R.id.button_exit).performClick();
            }
            assertTrue(activity.isFinishing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
            // The chooser must be opened with this app's LwpService preselected.
            assertEquals(new ComponentName(activity, LwpService.class),
                    started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        }
    }
}
