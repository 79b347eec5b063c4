package com.gardenix.ar;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The camera picture behind ArPage's QR and AR overlays. ArPage gives it a {@link Renderer}, which
 * draws the latest frame of the running {@link ArNativeMethod}.
 */
public class GLView extends GLSurfaceView
{
	public GLView(Context context)
	{
		super(context);
		// the GL context lives on across onPause, so the camera texture need not be made again
		setPreserveEGLContextOnPause(true);
	}
}
