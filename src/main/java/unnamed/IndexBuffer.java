/*
 * Holds triangle indices in GL_ELEMENT_ARRAY_BUFFER, using the buffer name that VertexBuffer
 * provides. upload copies the whole short buffer.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * A buffer of triangle indices: VertexBuffer's buffer name, bound as GL_ELEMENT_ARRAY_BUFFER.
 */
public class IndexBuffer extends VertexBuffer {

    public IndexBuffer(){
        super(GLES20.GL_STATIC_DRAW);
    }

    public void upload(ShortBuffer indicesShortBuffer){
        ((Buffer) indicesShortBuffer).position(0);
        // glBufferData reads from the buffer's position, which is why it was rewound first. For
        // example, 600 indices make 1200 bytes.
        bind();
        // 2 bytes per short across the whole capacity.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesShortBuffer.capacity() * Short.BYTES, indicesShortBuffer, GLES20.GL_STATIC_DRAW);
        // Unbinding leaves no element buffer bound for later GL calls.
        unbind();
    }

    public void bind(){
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, getBufferId());
    }

    public void unbind(){
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
