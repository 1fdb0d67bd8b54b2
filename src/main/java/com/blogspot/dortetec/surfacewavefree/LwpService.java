/*
 * Provides the live wallpaper engine. Each engine decodes three bitmaps into static WaveConfig
 * fields, copies eight stored integer settings there, and then builds a GL renderer. That engine's
 * renderer receives its offset changes and touch events. When the service is destroyed it releases
 * the last renderer created and interrupts that renderer's thread.
 */
package com.blogspot.dortetec.surfacewavefree;

import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import unnamed.StringUtils;
import unnamed.WaveConfig;
import unnamed.WaveRenderer;
import unnamed.SettingsStore;

public class LwpService extends GlWallpaperService {

    private WaveRenderer renderer;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new LwpEngine();
    }

    class LwpEngine extends GlEngine {
        private SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
        private WaveRenderer engineRenderer;

        private void loadWaveResources() {
            // WaveConfig fields are static and shared, so a bitmap left by an earlier engine is
            // recycled before its replacement is decoded.
            if (WaveConfig.shineBitmap != null) {
                WaveConfig.shineBitmap.recycle();
            }
            WaveConfig.shineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shine1);

            if (WaveConfig.stonesBitmap != null) {
                WaveConfig.stonesBitmap.recycle();
            }
            WaveConfig.stonesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable._stones);

            if (WaveConfig.spectrumBitmap != null) {
                WaveConfig.spectrumBitmap.recycle();
            }
            WaveConfig.spectrumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spectr11);
            
            // Keys 1 to 8 are the ones SettingsActivity writes; key 7 counts as enabled only when
            // it holds 1.
            WaveConfig.quality = settings.readInt(1);
            WaveConfig.powerlink = settings.readInt(2);
            WaveConfig.viscosity = settings.readInt(3);
            WaveConfig.dropFrequency = settings.readInt(4);
            WaveConfig.dropDepth = settings.readInt(5);
            WaveConfig.fpsLimit = settings.readInt(6);
            WaveConfig.vboEnabled = settings.readInt(7) == 1;
            WaveConfig.brightness = settings.readInt(8);
        }

        public LwpEngine() {
            super();
            // Loading comes first so WaveConfig already holds the bitmaps and settings when the
            // renderer is created.
            loadWaveResources();

            // Requests an OpenGL ES 2 context, the same version the settings preview uses.
            setEglVersion(2);
            WaveConfig.appContext = getApplicationContext();
            // Each new engine replaces the service-wide renderer, which the service's onDestroy
            // releases; the engine keeps its own for its touches, scrolls and onDestroy.
            renderer = WaveRenderer.create(getApplicationContext());
            engineRenderer = renderer;
            setRenderer(renderer);

            setResolved(StringUtils.resolve(getApplicationContext()));
        }

        public void onDestroy() {
            super.onDestroy();
            engineRenderer.release();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            engineRenderer.setOffsets(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent e) {
            // Passes zero offsets, whereas the settings preview passes its frame's left and top.
            engineRenderer.onTouch(e, 0, 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Null until an engine has been created, in which case there is nothing to release.
        if (renderer != null) {
            renderer.release();

            if (renderer.getThread() != null) {
                renderer.getThread().interrupt();
            }
        }

        super.onDestroy();
    }
}
