/*
 * Wraps one GL texture name filled from a Bitmap, with linear filtering and edge clamping. It must
 * be built on a thread that has a current GL context.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A 2D texture uploaded from a Bitmap. It is valid when the bitmap could be uploaded.
 */
public class Texture {

    private final int[] textureIds = new int[1];
    private final boolean valid;

    public Texture(Bitmap bitmap) {
        valid = bitmap != null && !bitmap.isRecycled();
        // The name is generated even for a null or recycled bitmap, so getId always returns a real
        // name, but that texture then has no image.
        GLES20.glGenTextures(1, textureIds, 0);
        if (valid) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The texture is still bound when the constructor returns.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public int getTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public int getId() {
        return textureIds[0];
    }
}
