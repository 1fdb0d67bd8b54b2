package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class IndexBuffer {

    private int[] bufferIds;
    private int bufferId;

    /**
     * Generates one buffer name for GL_ELEMENT_ARRAY_BUFFER.
     */
    public IndexBuffer(){
        bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        this.bufferId = bufferIds[0];
    }

    public void release(){
        if(bufferId!=0) {
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            bufferIds[0] = 0;
            bufferId = 0;
        }
    }

    public void upload(ShortBuffer indicesShortBuffer){
        ((Buffer) indicesShortBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
        // 2 bytes per short across the whole capacity.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesShortBuffer.capacity() * 2, indicesShortBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void bind(){
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferId);
    }

    public void unbind(){
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
