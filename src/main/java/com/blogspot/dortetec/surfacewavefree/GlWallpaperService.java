/*
 * Lets wallpaper engines render with OpenGL ES by giving each engine a GLSurfaceView that draws
 * into the engine's surface instead of a window. A subclass creates a GlEngine and calls
 * setEglVersion, then setRenderer once. Visibility changes pause and resume the view's GL thread,
 * and onDestroy ends it.
 */
package com.blogspot.dortetec.surfacewavefree;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES: each engine runs a GLSurfaceView's GL
 * thread on the engine's own surface holder.
 */
public abstract class GlWallpaperService extends WallpaperService {

    public class GlEngine extends Engine {

        /**
         * A GLSurfaceView that is never attached to a window: it takes the engine's surface
         * holder, whose callbacks hand it the surface.
         */
        private class EngineGlSurfaceView extends GLSurfaceView {
            EngineGlSurfaceView() {
                super(GlWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /**
             * The view never has a window, so detaching it by hand is what stops its GL thread.
             */
            void destroy() {
                onDetachedFromWindow();
            }
        }

        private final EngineGlSurfaceView glView = new EngineGlSurfaceView();
        private String resolved;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Wallpaper engines get no touch events until they ask for them.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Pausing while hidden keeps the renderer from drawing frames that no one sees.
            super.onVisibilityChanged(visible);
            if (visible) {
                glView.onResume();
            } else {
                glView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glView.destroy();
        }

        /**
         * GLSurfaceView needs this before setRenderer and throws if it comes afterwards.
         */
        public void setEglVersion(int version) {
            glView.setEGLContextClientVersion(version);
        }

        /**
         * Allowed once per engine, because GLSurfaceView throws on a second renderer.
         */
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            glView.setRenderer(renderer);
        }

        public void setResolved(String resolved) {
            this.resolved = resolved;
        }
    }
}
