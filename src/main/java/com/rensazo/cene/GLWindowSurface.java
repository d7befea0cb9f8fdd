package com.rensazo.cene;

import android.graphics.SurfaceTexture;

/**
 * An EGL window surface drawing into a TextureView's SurfaceTexture.
 */
public class GLWindowSurface extends EGLSurfaceBase {

	public GLWindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
		super(eglCore);
		createWindowSurface(surfaceTexture);
	}

	/**
	 * Releases the EGL surface. The SurfaceTexture stays with its owner.
	 */
	public void release() {
		releaseEglSurface();
	}
}
