/*
 * Links the given compiled shaders into a GL program that is created when the field is
 * initialised. It throws RuntimeException if GeometryUtils reports a GL error before or after
 * attaching, or if linking fails, and each failure deletes the program first. After a successful
 * link every shader is detached and disposed, so the Shader objects passed in no longer hold a
 * handle.
 */
package app.gl;

import android.opengl.GLES20;

import render.geometry.GeometryUtils;

public final class ShaderProgram {
    private int handle = GLES20.glCreateProgram();

    public ShaderProgram(Shader... shaders) {
        if (GeometryUtils.hasGlError()) {
            GLES20.glDeleteProgram(handle);
            throw new RuntimeException("Open gl error");
        }
        for (Shader shader : shaders) {
            GLES20.glAttachShader(handle, shader.getHandle());
        }
        if (GeometryUtils.hasGlError()) {
            GLES20.glDeleteProgram(handle);
            throw new RuntimeException("Open gl error");
        }
        GLES20.glLinkProgram(handle);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(handle, 35714, linkStatus, 0);
        if (linkStatus[0] != 1) {
            String log = GLES20.glGetProgramInfoLog(handle);
            GLES20.glDeleteProgram(handle);
            throw new RuntimeException("Open gl link error, log: " + log);
        }
        for (Shader shader : shaders) {
            GLES20.glDetachShader(handle, shader.getHandle());
            shader.dispose();
        }
    }

    public final boolean use() {
        // The handle becomes negative only through dispose; after that, use returns false without
        // calling GL.
        if (handle < 0) {
            return false;
        }
        GLES20.glUseProgram(handle);
        return true;
    }

    /**
     * Unlike Shader.dispose, a second call throws instead of being ignored.
     */
    public void dispose() {
        if (handle >= 0) {
            GLES20.glDeleteProgram(handle);
            handle = -1;
        } else {
            throw new RuntimeException("Program is dispose");
        }
    }

    public final int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(handle, name);
    }

    public final int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(handle, name);
    }

    @Override
    public String toString() {
        return "Ptr: " + handle;
    }
}
