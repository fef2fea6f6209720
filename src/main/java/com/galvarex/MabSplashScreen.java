/*
 * Builds a textured full-screen quad with GLES20 and draws it on demand as a splash while the
 * engine starts. init needs a current GL context and must come before renderTexture: it compiles
 * both shaders, links the program, uploads the decoded drawable into a texture and fills the
 * direct vertex buffer that renderTexture reads. updateViewSize sets the viewport for later draws,
 * and tearDown deletes the texture and program and zeroes their ids.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a drawable over the whole view as a GLES20 texture while the engine starts.
 */
public class MabSplashScreen {

	private static final String VERTEX_SHADER =
		"attribute vec2 a_position;\n" +
		"attribute vec2 a_uv;\n" +
		"varying vec2 v_uv;\n" +
		"void main() { v_uv = a_uv; gl_Position = vec4(a_position, 0.0, 1.0); }\n";

	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"uniform sampler2D u_texture;\n" +
		"varying vec2 v_uv;\n" +
		"void main() { gl_FragColor = texture2D(u_texture, v_uv); }\n";

	// x, y, u, v of a strip covering the view
	private static final float[] QUAD = {
		-1f, -1f, 0f, 1f,
		 1f, -1f, 1f, 1f,
		-1f,  1f, 0f, 0f,
		 1f,  1f, 1f, 0f,
	};

	private int program = 0;
	private int texture = 0;
	private int width = 0;
	private int height = 0;
	private FloatBuffer quad;

	public void init(Context context, int drawableId) {
		// GL reads vertex data from native memory, so the floats go into a direct buffer in the
		// platform's byte order; 16 floats take 64 bytes.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinding after put makes GL read from the first vertex.
		quad.put(QUAD).position(0);

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);

		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// When the drawable cannot be decoded, the texture keeps its parameters but gets no image
		// data.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		if (bitmap != null) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// texImage2D has already copied the pixels into GL, so the bitmap's memory can be
			// freed at once.
			bitmap.recycle();
		} else {
			MabLog.err("MabSplashScreen: drawable " + drawableId + " could not be decoded");
		}
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Stored only; glViewport applies them on the next renderTexture. Both start at zero, so
	 * drawing before this call uses an empty viewport.
	 */
	public void updateViewSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void renderTexture() {
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);

		int position = GLES20.glGetAttribLocation(program, "a_position");
		int uv = GLES20.glGetAttribLocation(program, "a_uv");
		quad.position(0);
		// Each vertex is four floats, 16 bytes, so both attributes use stride 16; position starts
		// at float 0 and uv at float 2, which is why the buffer moves to 2 before the second
		// pointer call.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		quad.position(2);
		GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(uv);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// Sampler unit 0 is the unit made active above, so it reads the splash texture.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0);
		// Four strip vertices give two triangles spanning clip space from -1 to 1; v is 1 at the
		// bottom and 0 at the top, which matches the bitmap's top-down rows.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Disabling the arrays again leaves attribute state as it was for other drawing on the
		// same context.
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(uv);
	}

	public void tearDown() {
		GLES20.glDeleteTextures(1, new int[] { texture }, 0);
		GLES20.glDeleteProgram(program);
		texture = 0;
		program = 0;
	}
}
