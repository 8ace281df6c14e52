/*
 * Builds one shader program per renderer, lazily. The first getProgram or ensureProgram call
 * creates both shaders, links them, makes the program current and runs onProgramLinked.
 * programFailed is set before that attempt, so creation happens at most once. After a failure, and
 * also after release, getProgram returns null.
 */
package app.render;

import app.gl.Shader;
import app.gl.ShaderProgram;
import app.logging.LoggerFacade;

abstract class ShaderProgramBase {

    private final String name;

    private boolean programFailed = false;
    private ShaderProgram program = null;

    public ShaderProgramBase(String name) {
        this.name = name;
    }

    protected abstract Shader createFragmentShader();
    protected abstract Shader createVertexShader();

    protected void onProgramLinked(ShaderProgram program) {}

    protected ShaderProgram createProgram() {

        Shader vs = null;
        Shader fs = null;
        try {

            vs = createVertexShader();
            if (vs == null) throw new Exception();

            fs = createFragmentShader();
            if (fs == null) throw new Exception();

            final ShaderProgram program = new ShaderProgram(vs, fs);
            // Making the program current lets onProgramLinked set uniforms such as sampler units.
            program.use();

            onProgramLinked(program);

            return program;

        } catch (Exception e) {
            LoggerFacade.error(name, "Failed to create shader program", e);
        }

        // Reached only on failure. It disposes whichever shaders were created before the error.
        if (vs != null) vs.dispose();
        if (fs != null) fs.dispose();

        return null;
    }

    public void release() {
        if (program != null) {
            program.dispose();
            program = null;
        }
    }

    protected ShaderProgram getProgram() {
        ensureProgram();
        return program;
    }

    protected void ensureProgram() {
        if (program == null && !programFailed) {
            // Set before the attempt, so this single try counts whether it succeeds or fails.
            programFailed = true;
            program = createProgram();
        }
    }
}
