/*
 * Wraps one EGL display, config and OpenGL ES 2.0 context for a renderer thread. The constructor
 * initializes the default display, picks the first RGBA8888 config that can render ES 2.0, and
 * creates the context, optionally sharing with another context. Window surfaces are created
 * against that same config, made current with the context, swapped and destroyed through the
 * display. release tears down the context and display, so surfaces should be released before it.
 * Failures in initialization, config choice, context or surface creation, and makeCurrent throw
 * RuntimeException.
 */
package com.rensazo.cene;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL display and an OpenGL ES 2.0 context, with the window surfaces drawn through it.
 */
public class EglCore {
    /**
     * Attribute key placed in the context attribute list below, followed by 2, to request a
     * version 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Value for EGL_RENDERABLE_TYPE that restricts matches to configs able to render OpenGL ES
     * 2.0.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 mEgl;
    private EGLDisplay mDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL10.EGL_NO_CONTEXT;
    private EGLConfig mConfig;

    /**
     * @param sharedContext a context to share textures with, or null
     * @param flags no flags are defined; callers pass 0
     */
    public EglCore(EGLContext sharedContext, int flags) {
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // eglInitialize requires an out-array for the major and minor version; the values written
        // there are not used.
        if (mDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mDisplay, new int[2])) {
            throw new RuntimeException("unable to initialize EGL");
        }

        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested. A call that succeeds with no match reports numConfigs[0]
        // as 0, which is why the count is checked as well as the return value.
        if (!mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, numConfigs) || numConfigs[0] < 1) {
            throw new RuntimeException("no RGBA8888 ES2 EGL config");
        }
        mConfig = configs[0];

        int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // A null sharedContext becomes EGL_NO_CONTEXT and gives a standalone context; otherwise
        // textures are shared with the given context.
        mContext = mEgl.eglCreateContext(mDisplay, mConfig,
                sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT, contextAttribs);
        checkEglError("eglCreateContext");
    }

    /**
     * @param surface a Surface or a SurfaceTexture
     */
    public EGLSurface createWindowSurface(Object surface) {
        // The attribute list is empty, so the surface takes its size from the window it wraps.
        EGLSurface eglSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, surface,
                new int[] { EGL10.EGL_NONE });
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        // If the query fails, value[0] keeps its initial 0, so the caller gets 0 rather than an
        // exception.
        mEgl.eglQuerySurface(mDisplay, eglSurface, what, value);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        mEgl.eglDestroySurface(mDisplay, eglSurface);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        makeCurrent(eglSurface, eglSurface);
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        if (!mEgl.eglMakeCurrent(mDisplay, drawSurface, readSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Unlike makeCurrent, this reports failure as false instead of throwing.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return mEgl.eglSwapBuffers(mDisplay, eglSurface);
    }

    /**
     * Destroys the context and lets go of the display. The object is unusable afterwards.
     */
    public void release() {
        if (mDisplay != EGL10.EGL_NO_DISPLAY) {
            // Unbinds the context from the calling thread first, because a context that is still
            // current is not freed on destroy.
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroyContext(mDisplay, mContext);
            mEgl.eglTerminate(mDisplay);
        }
        // Resetting the fields means a second release skips the EGL calls.
        mDisplay = EGL10.EGL_NO_DISPLAY;
        mContext = EGL10.EGL_NO_CONTEXT;
        mConfig = null;
    }

    private void checkEglError(String op) {
        int error = mEgl.eglGetError();
        // eglGetError returns and clears the thread's last error, so an unchecked failure from an
        // earlier call would also surface here.
        if (error != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
