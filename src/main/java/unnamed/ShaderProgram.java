package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Wraps one linked GL program. Every setter first makes the program current with glUseProgram. All
 * calls need the GL context current on the calling thread.
 */
public class ShaderProgram {
    private int programId;

    public ShaderProgram(ArrayList<String> uniformVertexVariables, String[] vertexShaderCode, ArrayList<String> uniformFragmentVariables, String[] fragmentShaderCode) {
        String vertexShaderCodeNew = buildSource(uniformVertexVariables, vertexShaderCode);
        String fragmentShaderCodeNew = buildSource(uniformFragmentVariables, fragmentShaderCode);
        compileAndLink(vertexShaderCodeNew, fragmentShaderCodeNew);
    }

    /**
     * Both shaders are attached before glLinkProgram, because attachments take effect only when
     * the program is linked. Compile and link status are not read here.
     */
    private void compileAndLink(String vertexShaderCodeNew, String fragmentShaderCodeNew) {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader, vertexShaderCodeNew);
        GLES20.glCompileShader(vertexShader);
        

        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragmentShader, fragmentShaderCodeNew);
        GLES20.glCompileShader(fragmentShader);

        programId = GLES20.glCreateProgram();             
        GLES20.glAttachShader(programId, vertexShader);   
        GLES20.glAttachShader(programId, fragmentShader); 
        GLES20.glLinkProgram(programId); 
        // The linked program keeps what it needs; the shader objects go once they are detached.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    /**
     * The source is built as follows: a leading newline, then every uniform declaration joined
     * with no separator, then one newline, then each code line followed by its own newline. Every
     * piece goes through StringUtils.normalize. The uniform list may be null, in which case that
     * block and its newline are skipped. The code array must not be null.
     */
    private String buildSource(ArrayList<String> uniformVariables, String[] codeLines) {
        StringBuilder shaderCode = new StringBuilder("\n");
        if(uniformVariables!=null){
            for(int i=0; i<uniformVariables.size(); i++){
                shaderCode.append(StringUtils.normalize(uniformVariables.get(i)));
            }
            shaderCode.append("\n");
        }

        // Add the other lines of shader code
        for(int i=0; i<codeLines.length; i++) {
            shaderCode.append(StringUtils.normalize(codeLines[i])).append("\n");
        }

        // Convert to a string and return
        return shaderCode.toString();
    }


    /**
     * Sets the attribute pointer directly from a client-side FloatBuffer.
     *
     * @param verticesFloatBuffer    The FloatBuffer data.
     * @param name                   The name of the shader attribute
     * @param size                   The size of values per element
     */
    public void setAttribPointer(FloatBuffer verticesFloatBuffer, String name, int size) {
        // Add the coordinate attribute data
        GLES20.glUseProgram(programId);
        int attribute = GLES20.glGetAttribLocation(programId, name);
        // -1 means the name is not an active attribute, for example one the linker removed. The
        // call then does nothing.
        if (attribute != -1) {
            GLES20.glEnableVertexAttribArray(attribute);
            // Stride 0 means the values are tightly packed. The client buffer is read at draw
            // time, so it must stay valid until the draw call. This form works only while no
            // GL_ARRAY_BUFFER is bound; otherwise the last argument counts as an offset.
            GLES20.glVertexAttribPointer(
                    attribute,
                    size,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    verticesFloatBuffer
            );
        }
    }

    /**
     * Sets the attribute buffer from a VertexBuffer object.
     *
     * @param vertexBuffer           The VertexBuffer data.
     * @param name                   The name of the shader attribute
     * @param size                   The size of values per element
     */
    public void setAttribBuffer(VertexBuffer vertexBuffer , String name, int size) {
        // Add the coordinate attribute data
        GLES20.glUseProgram(programId);
        int attribute = GLES20.glGetAttribLocation(programId, name);
        if (attribute != -1) {
            GLES20.glEnableVertexAttribArray(attribute);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.getBufferId());
            // Offset 0 into the bound buffer. The binding is captured into the attribute by this
            // call, so unbinding afterwards keeps the attribute pointing at vertexBuffer.
            GLES20.glVertexAttribPointer(
                    attribute,
                    size,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    0
            );
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        }
    }


    /**
     * The same value is sent to both the vertex and the fragment copy of the uniform. Whichever
     * copy is absent from the program is skipped.
     */
    public void setCameraUniform(float x, float y, float z){
        setVec3Uniform(x, y, z, "uv_camera");
        setVec3Uniform(x, y, z, "uf_camera");
    }

    public void setLightPositionUniform(float x, float y, float z){
        setVec3Uniform(x, y, z, "uv_lightPosition");
        setVec3Uniform(x, y, z, "uf_lightPosition");
    }

    /**
     * Sets a shader uniform Matrix4fv
     *
     * @param mvpMatrix
     *              The model-view-projection matrix
     */
    public void setMvpMatrix(float[] mvpMatrix){
        // Set the MVP Matrix
        GLES20.glUseProgram(programId);
        // The location is looked up on every call rather than cached.
        int u_ModelViewProjectionMatrix = GLES20.glGetUniformLocation(programId, "u_modelViewProjectionMatrix");
        if(u_ModelViewProjectionMatrix != -1) {
            // With transpose false, the matrix is read in column-major order.
            GLES20.glUniformMatrix4fv(u_ModelViewProjectionMatrix, 1, false, mvpMatrix, 0);
        }
    }


    /**
     * Binds a Texture to the Program
     */
    public void bindTexture(Texture texture, String uniformName, int textureUnit){
        if(texture!=null && texture.isValid()) {
            GLES20.glUseProgram(programId);
            int tex = GLES20.glGetUniformLocation(programId, uniformName);
            if(tex!=-1) {
                // Select the active texture
                int textureIndex = 0;
                // Only units 0 to 7 are mapped to their GL_TEXTUREn constants.
                if(textureUnit==0){
                    textureIndex = GLES20.GL_TEXTURE0;
                }else if(textureUnit==1){
                    textureIndex = GLES20.GL_TEXTURE1;
                }else if(textureUnit==2){
                    textureIndex = GLES20.GL_TEXTURE2;
                }else if(textureUnit==3){
                    textureIndex = GLES20.GL_TEXTURE3;
                }else if(textureUnit==4){
                    textureIndex = GLES20.GL_TEXTURE4;
                }else if(textureUnit==5){
                    textureIndex = GLES20.GL_TEXTURE5;
                }else if(textureUnit==6){
                    textureIndex = GLES20.GL_TEXTURE6;
                }else if(textureUnit==7){
                    textureIndex = GLES20.GL_TEXTURE7;
                }
                // Bind the texture to this unit.
                GLES20.glActiveTexture(textureIndex);
                GLES20.glBindTexture(texture.getTarget(), texture.getId());
                // The sampler uniform takes the plain unit number, for example 2, not the
                // GL_TEXTURE2 constant.
                GLES20.glUniform1i(tex, textureUnit);
            }
        }
    }

    public void setVec3Uniform(float x, float y, float z, String name) {
        GLES20.glUseProgram(programId);
        int v = GLES20.glGetUniformLocation(programId, name);
        if (v != -1) {
            GLES20.glUniform3f(v, x, y, z);
        }
    }

    public void setFloatUniform(float value, String name) {
        GLES20.glUseProgram(programId);
        int v = GLES20.glGetUniformLocation(programId, name);
        if (v != -1) {
            GLES20.glUniform1f(v, value);
        }
    }
}
