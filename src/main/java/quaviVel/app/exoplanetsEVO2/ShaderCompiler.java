/*
 * Stateless static wrappers over GLES20. loadShader turns source text into a compiled shader
 * handle, and linkShaders attaches one vertex and one fragment handle to a new program and links
 * it. Callers compile both shaders first and then link, all on a thread with a current GL context.
 */
package quaviVel.app.exoplanetsEVO2;

import android.opengl.GLES20;

/**
 * Compiles GLSL shaders and links them into a program for the GL drawing classes.
 */
public class ShaderCompiler {

	// Compile the source as a shader of the given type (vertex or fragment) and return its handle
	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	// Link a vertex and a fragment shader into a program and return the program's handle
	public static int linkShaders(int vertexShader, int fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		return program;
	}
}
