/*
 * Compiles one GLSL shader of the given type and keeps its GL handle. The source comes either from
 * a raw resource read through the injected Android Context or from a string. On a compile failure
 * the log is read, the shader is deleted, the source is logged and an Exception is thrown, so a
 * constructed Shader holds a compiled handle until dispose sets it to -1. A GL context must be
 * current on the calling thread.
 */
package app.gl;

import javax.inject.Inject;
import android.content.Context;
import android.opengl.GLES20;

import app.di2.Injector;
import app.logging.LoggerFacade;

import render.geometry.ResourceReader;

public final class Shader {
    private Context context;
    public static final String TAG = "p";
    private int handle = -1;

    public Shader(int programType, int resourceId) throws Exception {
        // Injection must come first because the next line reads context to load the resource.
        Injector.injectMembers(this);
        handle = compileShader(programType, ResourceReader.readRawResource(context.getResources(), resourceId));
        LoggerFacade.debugFormat(TAG, "Created, ptr: %d", this.handle);
    }

    public Shader(int programType, String source) throws Exception {
        Injector.injectMembers(this);
        handle = compileShader(programType, source);
        LoggerFacade.debugFormat(TAG, "Created, ptr: %d", this.handle);
    }

    private int compileShader(int shaderType, String shaderCode) throws Exception {
        int handle = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(handle, shaderCode);
        GLES20.glCompileShader(handle);
        GLES20.glReleaseShaderCompiler();
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(handle, 35713, compileStatus, 0);
        if (compileStatus[0] == 1) {
            return handle;
        }
        String log = GLES20.glGetShaderInfoLog(handle);
        GLES20.glDeleteShader(handle);
        LoggerFacade.errorFormat(TAG, "Failed to create shader, sources: '%s'", shaderCode);
        throw new Exception("Create shader error, log: " + log);
    }

    public void dispose() {
        // -1 marks a disposed shader, so repeated dispose calls do nothing.
        if (handle != -1) {
            LoggerFacade.debugFormat(TAG, "Disposed, ptr: %d", handle);
            GLES20.glDeleteShader(handle);
            handle = -1;
        }
    }

    @Inject
    final void setContext(Context context) {
        this.context = context;
    }

    protected final int getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "Ptr: " + handle;
    }
}
