/*
 * Builds fixed view and projection matrices once from the screen size and keeps their product for
 * the shader.
 */
package unnamed;

import android.opengl.Matrix;

/**
 * A perspective camera above the water, tilted so the far side of the grid is at the top of the
 * screen.
 */
public class ViewCamera {

    public static class Position {
        public float x, y, z;
    }

    public final int[] viewport;
    public final float[] modelViewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    private final Position eye = new Position();

    public ViewCamera(int width, int height) {
        viewport = new int[]{0, 0, width, height};
        eye.x = 0;
        eye.y = 2.4f;
        eye.z = 0.7f;
        Matrix.setLookAtM(modelViewMatrix, 0, eye.x, eye.y, eye.z, 0, 0, 0, 0, 1, 0);
        // Uses a 45 degree field of view. A 480 by 800 screen gives an aspect ratio of 0.6.
        Matrix.perspectiveM(projectionMatrix, 0, 45, (float) width / height, 0.1f, 10f);
        // The product is projection times view, so each point is moved into view space first.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    }

    public Position getEyePosition() {
        // Returns the live object; changing it does not change the matrices.
        return eye;
    }
}
