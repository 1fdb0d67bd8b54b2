/*
 * Wraps one GL array buffer object: the constructor generates it with a usage hint, upload fills
 * it from a FloatBuffer, and release deletes it. ShaderProgram.setAttribBuffer binds it by the id
 * it exposes. Every call needs a current GL context on the calling thread.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class VertexBuffer {

    private int usage;
    private int[] bufferIds;
    private int bufferId;

    public VertexBuffer(int usage){
        this.usage = usage;
        bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        this.bufferId = bufferIds[0];
    }

    public void release(){
        // After a release the id is zero, so calling release again does nothing.
        if(bufferId!=0) {
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            bufferIds[0] = 0;
            bufferId = 0;
        }
    }

    public int getBufferId() {
        return bufferId;
    }

    public void upload(FloatBuffer verticesFloatBuffer){
        ((Buffer) verticesFloatBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        // The size is capacity times 4 bytes, so 9 floats upload as 36 bytes, whatever the
        // buffer's limit is.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verticesFloatBuffer.capacity() * Float.BYTES, verticesFloatBuffer, usage);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
    }
}
