package com.rensazo.cene;

import android.util.Log;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Common base class for EGL surfaces.
 * <p>
 * There can be multiple surfaces associated with a single context.
 */
public class EGLSurfaceBase {
    /**
     * Tag for log lines about this surface.
     */
    protected static final String TAG = "EGLSurfaceBase";

    protected EglCore mEglCore;

    /**
     * EGL_NO_SURFACE marks that no surface exists yet; createWindowSurface relies on it to refuse
     * a second one.
     */
    private EGLSurface mEGLSurface = EGL11.EGL_NO_SURFACE;
    /**
     * -1 means no stored size, so getWidth and getHeight ask EGL each time.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    /**
     * Creates a new surface wrapper bound to the given EGL core.
     */
    protected EGLSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    /**
     * Creates a window surface.
     *
     * @param surface May be a Surface or SurfaceTexture.
     */
    public void createWindowSurface(Object surface) {
        // Only one EGL surface per wrapper; call releaseEglSurface before making another.
        if (mEGLSurface != EGL11.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createWindowSurface(surface);
    }

    /**
     * Returns the surface's width, in pixels.
     * <p>
     * If this is called on a window surface, and the underlying surface is in the process
     * of changing size, we may not see the new size right away (e.g. in the "surfaceChanged"
     * callback).  The size should match after the next buffer swap.
     */
    public int getWidth() {
        // Asks EGL for the live width while no fixed size is stored.
        if (mWidth < 0) {
            return mEglCore.querySurface(mEGLSurface, EGL11.EGL_WIDTH);
        } else {
            return mWidth;
        }

    }

    /**
     * Returns the surface's height, in pixels.
     */
    public int getHeight() {
        if (mHeight < 0) {
            return mEglCore.querySurface(mEGLSurface, EGL11.EGL_HEIGHT);
        } else {
            return mHeight;
        }
    }

    /**
     * Release the EGL surface.
     */
    public void releaseEglSurface() {
        // Resets to EGL_NO_SURFACE and clears the stored size so the wrapper can create a new
        // window surface afterwards.
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL11.EGL_NO_SURFACE;
        mHeight = mWidth = -1;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Makes our EGL context and surface current for drawing, using the supplied surface
     * for reading.
     */
    public void makeCurrentReadFrom(EGLSurfaceBase readSurface) {
        // Draws into this surface while reading pixels from readSurface's surface.
        mEglCore.makeCurrent(mEGLSurface, readSurface.mEGLSurface);
    }

    /**
     * Calls eglSwapBuffers().  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers() {
        // A failed swap is only logged; callers decide what to do with the false result.
        boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }
}
