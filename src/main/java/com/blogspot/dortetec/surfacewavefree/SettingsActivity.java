package com.blogspot.dortetec.surfacewavefree;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.blogspot.dortetec.surfacewavefree.customize.AnimatedButton;
import com.blogspot.dortetec.surfacewavefree.customize.Check;
import com.blogspot.dortetec.surfacewavefree.customize.ImageText;
import com.blogspot.dortetec.surfacewavefree.customize.ImageTextRealSize;
import com.blogspot.dortetec.surfacewavefree.customize.SlideSet;
import com.blogspot.dortetec.surfacewavefree.customize.list_selector.ListSelector;

import unnamed.QualityOption;
import unnamed.WaveConfig;
import unnamed.WaveRenderer;
import unnamed.SettingsStore;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preview surface created in onCreate; it is paused and resumed through posts to the main
     * looper.
     */
    private GLSurfaceView glView;
    /**
     * Preview-only renderer, separate from the one each wallpaper engine creates.
     */
    private WaveRenderer renderer;
    /**
     * Hosts the preview and supplies the left and top offsets added to its touches.
     */
    private CardView glFrame;
    /**
     * Captured in each onPause and interrupted in onDestroy; null if the activity was never
     * paused.
     */
    private Thread renderThread;
    private SettingsStore settings;

    /**
     * Each save method follows the same order: set the static WaveConfig field so the renderer
     * reads the new value, persist it under the key LwpService reads back, then request a renderer
     * update.
     */
    private void saveQuality(QualityOption option) {
        WaveConfig.quality = option.id;
        settings.writeInt(1, WaveConfig.quality);
        renderer.requestUpdate();
    }

    private void savePowerlink(Integer powerlink) {
        WaveConfig.powerlink = powerlink;
        settings.writeInt(2, WaveConfig.powerlink);
        renderer.requestUpdate();
    }

    private void saveViscosity(Integer viscosity) {
        WaveConfig.viscosity = viscosity;
        settings.writeInt(3, WaveConfig.viscosity);
        renderer.requestUpdate();
    }

    private void saveDropFrequency(Integer dropFrequency) {
        WaveConfig.dropFrequency = dropFrequency;
        settings.writeInt(4, WaveConfig.dropFrequency);
        renderer.requestUpdate();
    }

    private void saveDropDepth(Integer dropDepth) {
        WaveConfig.dropDepth = dropDepth;
        settings.writeInt(5, WaveConfig.dropDepth);
        renderer.requestUpdate();
    }

    private void saveFpsLimit(Integer fpsLimit) {
        // The slider limits this value to 10 to 60 in onCreate.
        WaveConfig.fpsLimit = fpsLimit;
        settings.writeInt(6, WaveConfig.fpsLimit);
        renderer.requestUpdate();
    }

    private void saveVboEnabled(Boolean vboEnabled) {
        WaveConfig.vboEnabled = vboEnabled;
        // Booleans are stored as 1 or 0, and both readers treat only 1 as enabled.
        settings.writeInt(7, vboEnabled ? 1 : 0);
        renderer.requestUpdate();
    }

    private void saveBrightness(Integer brightness) {
        WaveConfig.brightness = brightness;
        settings.writeInt(8, WaveConfig.brightness);
        renderer.requestUpdate();
    }

    /**
     * Wrapped as methods so onPause and onResume can post them as method references.
     */
    private void pauseGlView() {
        glView.onPause();
    }

    private void resumeGlView() {
        glView.onResume();
    }

    private String getAppVersionName() {
        // Stays empty if the package lookup fails, leaving the preview text with nothing after the
        // version label.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return versionName;
    }

    /**
     * The suffix is appended to a fixed package prefix; any exception, such as no app handling the
     * market scheme, is swallowed, so the tap does nothing.
     */
    private void openMarketPage(String suffix) {
        try {
            Intent iMarket = new Intent(Intent.ACTION_VIEW);
            iMarket.setData(Uri.parse("market://details?id=com.blogspot.dortetec." + suffix));
            startActivity(iMarket);
        } catch (Exception exception) {}
    }

    public void openLiveWallpaperChooser() {
        // finish only marks the activity as finishing, so the startActivity below still launches.
        finish();
        Intent i = new Intent();
        // From API 16 the intent opens this service's own wallpaper preview directly; older
        // releases fall back to the general live wallpaper chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // Brings an existing chooser task forward rather than stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LwpService.class));
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // super is not called: back always leads to the chooser, and openLiveWallpaperChooser
        // already finishes the activity.
        openLiveWallpaperChooser();
    }

    /**
     * Handlers take a View so they fit click listeners as method references.
     */
    private void onSurfaceWaveClicked(View view) {
        openMarketPage("surfacewave");
    }

    private void onDancingShapesClicked(View view) {
        openMarketPage("dancingshapes");
    }

    private void onDancingShapesFreeClicked(View view) {
        openMarketPage("dancingshapesfree");
    }

    private void onMagicDistortionClicked(View view) {
        openMarketPage("magicdistortion");
    }

    private void onMagicDistortionFreeClicked(View view) {
        openMarketPage("magicdistortionfree");
    }

    private void onColorfulWaveClicked(View view) {
        openMarketPage("colorfulwave");
    }

    private void onColorfulWaveFreeClicked(View view) {
        openMarketPage("colorfulwavefree");
    }

    /**
     * Prefix plus this suffix equals this app's own package name, so it opens this app's market
     * page.
     */
    private void onRatingClicked(View view) {
        openMarketPage("surfacewavefree");
    }

    private void onExitClicked(View view) {
        openLiveWallpaperChooser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SettingsStore.getInstance(getApplicationContext());
        // Created before the layout so the GL view below can be given it at once.
        renderer = WaveRenderer.create(getApplicationContext());
        setContentView(R.layout.settings);

        // With app name App, version label version and version name 2.1, this builds "App" version
        // 2.1, a space, a newline, then the preview label.
        String text = "\""+getResources().getString(R.string.app_name)+"\" "+
                getResources().getString(R.string._version)+
                " "+getAppVersionName()+" \n"+getResources().getString(R.string._preview);
        AppCompatTextView previewText = findViewById(R.id.preview_text);
        previewText.setText(text);

        glFrame = findViewById(R.id.opengl_frame);
        // Touches are overridden so the renderer also gets the frame's offsets within its parent;
        // for a frame at left 16 and top 120 it receives 16 and 120.
        glView = new GLSurfaceView(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int leftOffset = glFrame.getLeft();
                int topOffset = glFrame.getTop();
                renderer.onTouch(event, leftOffset, topOffset);
                // Returning true consumes every event, so the view keeps receiving the rest of a
                // gesture after the down event.
                return true;
            }
        };

        // GLSurfaceView requires the client version to be set before setRenderer starts its render
        // thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        // Redraws continuously, so updates requested by the save methods show in the next frame.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glFrame.addView(glView);

        ImageText fullVersion = findViewById(R.id.image_text_full_version);
        fullVersion.setText(getResources().getString(R.string._full_version));
        fullVersion.setIcon(getResources().getDrawable(R.drawable.surface_wave));
        fullVersion.setOnClickListener(this::onSurfaceWaveClicked);

        SlideSet bright = findViewById(R.id.slide_set_bright);
        bright.setAsk(getResources().getString(R.string._bright));
        // The listener's untyped result is cast to Integer; this slider gets no setRange call,
        // unlike the others.
        bright.setOnResultListener(data -> saveBrightness((Integer) data));

        ListSelector qualitySelector = findViewById(R.id.list_selector_quality);
        qualitySelector.setAsk(getResources().getString(R.string._select_quality));
        // Row ids 0 to 5 are the quality values stored under key 1 and used at load time to pick
        // the row.
        qualitySelector.addRow(0, R.string._quality_0);
        qualitySelector.addRow(1, R.string._quality_1);
        qualitySelector.addRow(2, R.string._quality_2);
        qualitySelector.addRow(3, R.string._quality_3);
        qualitySelector.addRow(4, R.string._quality_4);
        qualitySelector.addRow(5, R.string._quality_5);
        // The chosen option's id, not its label, is what saveQuality stores.
        qualitySelector.setOnSelectRowListener(data -> saveQuality((QualityOption) data));

        SlideSet powerlink = findViewById(R.id.slide_set_powerlink);
        // The four wave sliders share the 1 to 100 range.
        powerlink.setRange(1, 100);
        powerlink.setAsk(getResources().getString(R.string._select_powerlink));
        powerlink.setOnResultListener(data -> savePowerlink((Integer) data));

        SlideSet viscosity = findViewById(R.id.slide_set_viscosity);
        viscosity.setRange(1, 100);
        viscosity.setAsk(getResources().getString(R.string._select_viscosity));
        viscosity.setOnResultListener(data -> saveViscosity((Integer) data));

        SlideSet dropFrequency = findViewById(R.id.slide_set_dropfrequency);
        dropFrequency.setRange(1, 100);
        dropFrequency.setAsk(getResources().getString(R.string._select_dropfrequency));
        dropFrequency.setOnResultListener(data -> saveDropFrequency((Integer) data));

        SlideSet dropDepth = findViewById(R.id.slide_set_dropdepth);
        dropDepth.setRange(1, 100);
        dropDepth.setAsk(getResources().getString(R.string._select_dropdepth));
        dropDepth.setOnResultListener(data -> saveDropDepth((Integer) data));

        SlideSet fpsLimit = findViewById(R.id.slide_set_fpslimit);
        // The frame-rate slider alone uses 10 to 60.
        fpsLimit.setRange(10, 60);
        fpsLimit.setAsk(getResources().getString(R.string._select_fps));
        fpsLimit.setOnResultListener(data -> saveFpsLimit((Integer) data));

        Check vboEnabled = findViewById(R.id.check_vbo_enabled);
        vboEnabled.setText(getResources().getString(R.string._select_vbo));
        vboEnabled.setOnCheckListener(data -> saveVboEnabled((Boolean) data));

        ImageTextRealSize shapeLwp = findViewById(R.id.image_text_dancing_shapes);
        shapeLwp.setText(getResources().getString(R.string._dancing_shapes_text));
        shapeLwp.setIcon(getResources().getDrawable(R.drawable.dancing_shapes));
        shapeLwp.setOnClickListener(this::onDancingShapesClicked);
        shapeLwp.bind();
        shapeLwp.refresh();

        ImageTextRealSize shapeLwpFree = findViewById(R.id.image_text_dancing_shapes_free);
        shapeLwpFree.setText(getResources().getString(R.string._dancing_shapes_free_text));
        shapeLwpFree.setIcon(getResources().getDrawable(R.drawable.dancing_shapes_free));
        shapeLwpFree.setOnClickListener(this::onDancingShapesFreeClicked);
        shapeLwpFree.bind();
        shapeLwpFree.refresh();

        ImageTextRealSize distortionLwp = findViewById(R.id.image_text_magic_distortion);
        distortionLwp.setText(getResources().getString(R.string._magic_distortion_text));
        distortionLwp.setIcon(getResources().getDrawable(R.drawable.magic_distortion));
        distortionLwp.setOnClickListener(this::onMagicDistortionClicked);
        distortionLwp.bind();
        distortionLwp.refresh();

        ImageTextRealSize distortionLwpFree = findViewById(R.id.image_text_magic_distortion_free);
        distortionLwpFree.setText(getResources().getString(R.string._magic_distortion_free_text));
        distortionLwpFree.setIcon(getResources().getDrawable(R.drawable.magic_distortion_free));
        distortionLwpFree.setOnClickListener(this::onMagicDistortionFreeClicked);
        distortionLwpFree.bind();
        distortionLwpFree.refresh();

        ImageTextRealSize colorfulWaveLwp = findViewById(R.id.image_text_colorful_wave);
        colorfulWaveLwp.setText(getResources().getString(R.string._colorful_wave_text));
        colorfulWaveLwp.setIcon(getResources().getDrawable(R.drawable.colorful_wave));
        colorfulWaveLwp.setOnClickListener(this::onColorfulWaveClicked);
        colorfulWaveLwp.bind();
        colorfulWaveLwp.refresh();

        ImageTextRealSize colorfulWaveLwpFree = findViewById(R.id.image_text_colorful_wave_free);
        colorfulWaveLwpFree.setText(getResources().getString(R.string._colorful_wave_free_text));
        colorfulWaveLwpFree.setIcon(getResources().getDrawable(R.drawable.colorful_wave_free));
        colorfulWaveLwpFree.setOnClickListener(this::onColorfulWaveFreeClicked);
        colorfulWaveLwpFree.bind();
        colorfulWaveLwpFree.refresh();

        ImageTextRealSize rating = findViewById(R.id.image_text_rating);
        rating.setText(getResources().getString(R.string._rating_text));
        rating.setIcon(getResources().getDrawable(R.drawable.surface_wave_free));
        rating.setOnClickListener(this::onRatingClicked);
        rating.bind();
        rating.refresh();

        AnimatedButton exit = findViewById(R.id.button_exit);
        exit.setOnClickListener(this::onExitClicked);

        // Stored values fill WaveConfig as well as the controls, so the preview starts with the
        // same settings the wallpaper engine reads.
        WaveConfig.quality = settings.readInt(1);
        qualitySelector.selectRow(WaveConfig.quality, false);

        WaveConfig.powerlink = settings.readInt(2);
        powerlink.setResult(WaveConfig.powerlink);

        WaveConfig.viscosity = settings.readInt(3);
        viscosity.setResult(WaveConfig.viscosity);

        WaveConfig.dropFrequency = settings.readInt(4);
        dropFrequency.setResult(WaveConfig.dropFrequency);

        WaveConfig.dropDepth = settings.readInt(5);
        dropDepth.setResult(WaveConfig.dropDepth);

        WaveConfig.fpsLimit = settings.readInt(6);
        fpsLimit.setResult(WaveConfig.fpsLimit);

        // Any stored value other than 1 leaves the box unchecked.
        WaveConfig.vboEnabled = settings.readInt(7) == 1;
        vboEnabled.setChecked(WaveConfig.vboEnabled, false);

        WaveConfig.brightness = settings.readInt(8);
        bright.setResult(WaveConfig.brightness);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaches the GL view from the frame before the activity is torn down.
        glFrame.removeAllViews();
        if (renderThread != null) {
            renderThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Posting defers the pause until this onPause has returned, instead of running it inline.
        new Handler(getMainLooper()).post(this::pauseGlView);
        super.onPause();

        // Refreshed on every pause so onDestroy interrupts the renderer's latest thread.
        renderThread = renderer.getThread();
    }

    @Override
    protected void onResume() {
        // The resume is deferred the same way as the pause.
        new Handler(getMainLooper()).post(this::resumeGlView);
        super.onResume();
    }
}
