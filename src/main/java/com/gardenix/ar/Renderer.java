package com.gardenix.ar;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera picture of the running {@link ArNativeMethod} over the whole GL view, in grey
 * (the luminance plane of the preview frame). In portrait the landscape camera frame is turned 90
 * degrees clockwise, as the QR decoder and the engine's matching turn it.
 */
public class Renderer implements GLSurfaceView.Renderer
{
	// screen corners in strip order: bottom-left, bottom-right, top-left, top-right
	private final FloatBuffer vertices = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private FloatBuffer texCoords;
	private final int[] texture = new int[1];
	private int texWidth, texHeight;
	private int frameWidth, frameHeight;
	private boolean portrait;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glClearColor(0, 0, 0, 1);
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
		// a new context has a new texture: its storage is made again on the next frame
		texWidth = texHeight = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		ArNativeMethod engine = ArNativeMethod.running();
		if(engine == null)
			return;
		byte[] luma;
		int w, h;
		boolean turn;
		synchronized(engine)
		{
			luma = engine.frameLuma;
			w = engine.frameWidth;
			h = engine.frameHeight;
			turn = engine.portrait;
		}
		if(luma == null)
			return;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		// GLES 1 textures have power-of-two sides: the frame fills the top-left part of one
		if(w > texWidth || h > texHeight)
		{
			texWidth = powerOfTwo(w);
			texHeight = powerOfTwo(h);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, texWidth, texHeight, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, null);
			texCoords = null;
		}
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, w, h, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(luma, 0, w * h));
		if(texCoords == null || w != frameWidth || h != frameHeight || turn != portrait)
		{
			frameWidth = w;
			frameHeight = h;
			portrait = turn;
			float u = (float)w / texWidth, v = (float)h / texHeight;
			// texture rows run from the frame's top; turned clockwise, the frame's top row is the screen's right edge
			texCoords = portrait ? floats(u, v, u, 0, 0, v, 0, 0) : floats(0, v, u, v, 0, 0, u, 0);
		}

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private static int powerOfTwo(int n)
	{
		int p = 1;
		while(p < n)
			p <<= 1;
		return p;
	}

	private static FloatBuffer floats(float... values)
	{
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
