/*
 * Composites live camera frames with frames of a playing video clip on a dedicated OpenGL ES
 * thread, shows the result in a TextureView and can hand each composite to a recorder in CeneLib.
 * Public methods run on caller threads and mostly queue Runnables that the renderer thread runs
 * before its next pass. That thread sleeps until a step is requested by a frame-available
 * callback, a state change or requestStep. Results reach the UI as Handler messages whose arg1
 * names the kind of update. onResume must run first to start the renderer. requestCameraStart
 * supplies the camera texture and playVideo supplies the video texture, and a composite is drawn
 * only once both have produced a frame.
 */
package com.rensazo.cene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class VideoProcessor {
    private static final String TAG = "VideoProcessor";
    /**
     * When true, the TextureView releases its SurfaceTexture from onSurfaceTextureDestroyed; while
     * false, the renderer thread releases it in run after leaving doAnimation.
     */
    private static volatile boolean sReleaseInCallback = false;
    /**
     * Read by the renderer thread and written by callers. While false, the render loop polls every
     * 200 ms instead of waiting for steps, and it draws nothing.
     */
    private volatile boolean mEnabled;
    /**
     * Written only on the renderer thread, by the startRecording event and stopRecordingPriv;
     * volatile so isRecording and the check in startRecording see it from other threads.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Set by playVideo on the caller thread before its event is queued, so a repeated call is
     * ignored until that event fails or stopVideoPriv clears it.
     */
    private boolean mIsPlayingVideo;
    private Renderer mRenderer;
    private TextureView mTextureView;
    private SurfaceTexture mVideoSurfaceTexture;
    private int mVideoSurfaceTextureName;
    private Surface mVideoSurface;
    /**
     * Set on the callback thread when the decoder delivers a frame; cleared on the renderer thread
     * when the frame is latched or the surface is released.
     */
    private volatile boolean mVideoFrameAvailable;
    private volatile boolean mCameraFrameAvailable;
    /**
     * Zero until requestCameraStart has run; processCameraFrame draws nothing while it is zero.
     */
    private volatile int mCameraSurfaceTextureName;
    private SurfaceTexture mCameraSurfaceTex;
    /**
     * System.nanoTime of the latest latched video frame. Nonzero means that frame has not yet been
     * recorded, and the recording step resets it to zero.
     */
    private long mVideoFrameTs;
    private String mInputVideoName;
    private String mOutputVideoName;
    /**
     * Texture holding the last processed video frame, or 0 when there is none; the render loop
     * composes only while it is nonzero.
     */
    private int mVideoTex;
    /**
     * Guards mStepCnt and mEventQueue.
     */
    private Object mStepLock = new Object();
    /**
     * Pending step requests; each pass of processEvents consumes at most one.
     */
    private int mStepCnt = 0;
    private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
    private GLHelpers.GLRect mCamRect;
    private GLHelpers.GLRect mVidRect;
    /**
     * Camera texture coordinates for the composite shader; requestCameraStart replaces them with a
     * crop computed from the preview size.
     */
    private FloatBuffer mCamTexCrdBuf;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private Handler mMsgHandler;
    public static final int MSG_VIDEO_PLAYBACK_STATE_UPDATE = 0;
    public static final int MSG_VIDEO_RECORDING_STATE_UPDATE = 1;
    public static final int MSG_START_CAMERA = 2;
    public static final int MSG_ARG_RECORDING_STARTED = 0;
    public static final int MSG_ARG_RECORDING_STOPPED = 1;
    public static final int MSG_ARG_RECORDING_COMPLETED = 2;
    public static final int MSG_VIDEO_PROGRESS_UPDATE = 3;
    /**
     * Scale and clip-space offsets applied to mVidRect by updateVideoRect; resetVideoRect sets
     * them back when a new clip starts.
     */
    private float mVideoScale = 1.0f;
    private float mVideoX = 0.0f;
    private float mVideoY = 0.0f;
    /**
     * All three framebuffers, the decoder output and the recorder share this 640x640 size.
     */
    private static final int OUTPUT_VIDEO_WIDTH = 640;
    private static final int OUTPUT_VIDEO_HEIGHT = 640;

    VideoProcessor(TextureView textureView, Handler h) {
        mTextureView = textureView;
        mMsgHandler = h;
    }

    /**
     * Builds a renderer only if there is none, so repeated calls do not start a second thread.
     */
    public void onResume() {
        if (mRenderer == null) {
            mRenderer = new Renderer();
            mRenderer.start();
            mTextureView.setSurfaceTextureListener(mRenderer);
            // A surface that outlived the pause gets no new available callback.
            if (mTextureView.isAvailable()) {
                mRenderer.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),
                        mTextureView.getWidth(), mTextureView.getHeight());
            }
        }

        // Wakes a render loop that is waiting for a step.
        requestStep();
    }

    public void onPause() {
        // The stops are queued before halt, so they run only if the renderer is rendering to a
        // surface.
        stopRecording(true);
        stopVideo();
        // The disabled renderer polls rather than waiting for a step, so it reaches the mDone
        // check within about 200 ms.
        mEnabled = false;
        mRenderer.halt();
        // A Thread cannot be started twice, so the next onResume has to build a new renderer.
        mRenderer = null;
    }

    /**
     * Runs on the renderer thread with its GL context current, because it creates a GL texture.
     * The decoder writes into mVideoSurface, and each delivered frame sets the flag and requests a
     * step.
     */
    private void createVideoSurface() {
        mVideoSurfaceTextureName = GLHelpers.createTextureExternal();
        mVideoSurfaceTexture = new SurfaceTexture(mVideoSurfaceTextureName);
        mVideoSurface = new Surface(mVideoSurfaceTexture);
        mVideoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                mVideoFrameAvailable = true;
                requestStep();
            }
        });
    }

    /**
     * Does nothing on a second call. The flag is cleared first so the render loop never latches a
     * frame from a released texture. It must run on the renderer thread because it deletes a GL
     * texture.
     */
    private void releaseVideoSurface() {
        mVideoFrameAvailable = false;
        if (mVideoSurfaceTexture != null) {
            mVideoSurfaceTexture.release();
            mVideoSurfaceTexture = null;
            mVideoSurface.release();
            mVideoSurface = null;
            GLES20.glDeleteTextures(1, new int[] {mVideoSurfaceTextureName}, 0);
        }
    }

    /**
     * The queued event stops any playback in CeneLib, rebuilds the video surface and starts
     * decoding fname at 640x640. On failure it clears the playing state and the file name and
     * frees the new surface.
     */
    public void playVideo(String fname) {
        Log.i(TAG, "playVideo: " + fname);
        if (!mIsPlayingVideo) {
            mInputVideoName = fname;
            mIsPlayingVideo = true;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    CeneLib.stopVideo();
                    releaseVideoSurface();
                    createVideoSurface();
                    if (!CeneLib.playVideo(mVideoSurface,
                            OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, mInputVideoName)) {
                        Log.w(TAG, "playVideo failed");
                        mIsPlayingVideo = false;
                        mInputVideoName = null;
                        releaseVideoSurface();
                    } else {
                        mIsPlayingVideo = true;
                    }
                    // Zeroing the timestamp keeps a frame from the old clip from being recorded;
                    // the new clip starts with the identity placement.
                    mVideoFrameTs = 0;
                    resetVideoRect();
                    Message msg = mMsgHandler.obtainMessage();
                    msg.arg1 = MSG_VIDEO_PLAYBACK_STATE_UPDATE;
                    // arg2 is 1 when playback is not running, so the handler gets 1 after a
                    // failure and 0 after a successful start.
                    msg.arg2 = (!mIsPlayingVideo ? 1 : 0);
                    mMsgHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Queued so it runs on the renderer thread after any earlier event; it has no effect when
     * nothing is playing.
     */
    public void stopVideo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopVideoPriv();
            }
        });
    }

    /**
     * Renderer thread only. The message always carries arg2 = 1 here, since mIsPlayingVideo has
     * just been cleared.
     */
    private void stopVideoPriv() {
        if (mIsPlayingVideo) {
            mIsPlayingVideo = false;
            CeneLib.stopVideo();
            releaseVideoSurface();
            Message msg = mMsgHandler.obtainMessage();
            msg.arg1 = MSG_VIDEO_PLAYBACK_STATE_UPDATE;
            msg.arg2 = (!mIsPlayingVideo ? 1 : 0);
            mMsgHandler.sendMessage(msg);
        }
    }

    public void startRecording(String filename) {
        if (!mIsRecording) {
            // The event reads the file name when it runs, not when it is queued.
            mOutputVideoName = filename;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // mIsRecording is set only here, on the renderer thread, so a second start
                    // queued before this event runs gets through the check above and stops here.
                    if (mIsRecording) {
                        return;
                    }
                    CeneLib.startRecording(mOutputVideoName, OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT);
                    mIsRecording = true;
                    // Latches a frame that was already delivered. With mVideoTex and mVideoFrameTs
                    // zeroed, nothing is composed or recorded until the decoder delivers a frame
                    // after recording has started.
                    if (mVideoFrameAvailable) {
                        mVideoSurfaceTexture.updateTexImage();
                        mVideoFrameAvailable = false;
                    }
                    mVideoTex = 0; // discards any queued video frame
                    mVideoFrameTs = 0;
                    Message msg = mMsgHandler.obtainMessage();
                    msg.arg1 = MSG_VIDEO_RECORDING_STATE_UPDATE;
                    // mIsRecording was just set, so this always sends MSG_ARG_RECORDING_STARTED.
                    msg.arg2 = (!mIsRecording ? MSG_ARG_RECORDING_STOPPED : MSG_ARG_RECORDING_STARTED);
                    mMsgHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * silent selects MSG_ARG_RECORDING_STOPPED and otherwise MSG_ARG_RECORDING_COMPLETED. onPause
     * and setEnabled pass true, and the render loop reports a finished clip with false.
     */
    public void stopRecording(final boolean silent) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                stopRecordingPriv(silent);
            }
        });
    }

    /**
     * Renderer thread only; it sends no message when nothing is being recorded.
     */
    private void stopRecordingPriv(boolean silent) {
        if (mIsRecording) {
            CeneLib.stopRecording();
            mIsRecording = false;
            Message msg = mMsgHandler.obtainMessage();
            msg.arg1 = MSG_VIDEO_RECORDING_STATE_UPDATE;
            if (silent) {
                msg.arg2 = MSG_ARG_RECORDING_STOPPED;
            } else {
                msg.arg2 = MSG_ARG_RECORDING_COMPLETED;
            }
            mMsgHandler.sendMessage(msg);
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Enabling replays the last requested clip, because stopVideoPriv keeps mInputVideoName, and
     * playVideo ignores the call while a clip is playing. Disabling queues the recording stop
     * ahead of the video stop, so the recorder is closed before the decoder.
     */
    public void setEnabled(boolean set) {
        mEnabled = set;
        if (mEnabled) {
            if (mInputVideoName != null) {
                playVideo(mInputVideoName);
            }
        } else {
            stopRecording(true);
            stopVideo();
        }
        // Wakes the loop so the queued events run.
        requestStep();
    }

    /**
     * Steps are added, not multiplied, and a result at or below zero is dropped: at scale 1.0 a
     * step of -1.2 would give -0.2, so the scale stays 1.0. Nothing happens before doAnimation has
     * built mVidRect.
     */
    public void scaleEvent(float dscale) {
        if (mVidRect != null) {
            float scale = mVideoScale + dscale;
            if (scale > 0.0f) {
                mVideoScale = scale;
                updateVideoRect();
            }
        }
    }

    public void translateEvent(float dx, float dy) {
        if (mVidRect != null) {
            mVideoX += dx;
            mVideoY += dy;
            updateVideoRect();
        }
    }

    /**
     * The matrix is T*S, so a point is scaled about the clip-space origin and then moved. With
     * scale 2 and offset (0.5, 0), the point (1, 1) goes to (2, 2) and then to (2.5, 2).
     */
    private void updateVideoRect() {
        Matrix.setIdentityM(mVidRect.mMat, 0);
        Matrix.translateM(mVidRect.mMat, 0, mVideoX, mVideoY, 0.0f);
        Matrix.scaleM(mVidRect.mMat, 0, mVideoScale, mVideoScale, 1.0f);
    }

    /**
     * Before doAnimation has built mVidRect, nothing is reset.
     */
    private void resetVideoRect() {
        if (mVidRect != null) {
            Matrix.setIdentityM(mVidRect.mMat, 0);
            mVideoScale = 1.0f;
            mVideoX = 0.0f;
            mVideoY = 0.0f;
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * A counter rather than a flag, so steps requested while the loop is busy are not lost.
     * Callable from any thread.
     */
    public void requestStep() {
        synchronized (mStepLock) {
            mStepCnt++;
            mStepLock.notifyAll();
        }
    }

    /**
     * The event runs on the renderer thread because it creates a GL texture. The camera rect is
     * built with swapped corners and rotated about z by previewAngle degrees.
     */
    public void requestCameraStart(final int previewWidth, final int previewHeight, final int previewAngle) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mCamRect = new GLHelpers.GLRect(new RectF(1.0f, 1.0f, -1.0f, -1.0f));
                Matrix.rotateM(mCamRect.mMat, 0, previewAngle, 0, 0, 1);
                // Half the width left over when a wide preview is cropped to a square. A 640x480
                // preview gives 480/640 = 0.75 and a margin of (1 - 0.75) / 2 = 0.125, so x runs
                // from 0.125 to 0.875, which are the defaults in mCamTexCrds.
                float centerMargCrop = previewHeight / (float)previewWidth;
                centerMargCrop = (1.0f - centerMargCrop) / 2.0f;

                final float mirror_h_with_crop[] = {
                        1.0f - centerMargCrop, 1.0f, // top right
                        1.0f - centerMargCrop, 0.0f, // bottom right
                        0.0f + centerMargCrop, 0.0f, // bottom left
                        0.0f + centerMargCrop, 1.0f // top left
                };
                mCamTexCrdBuf = GLHelpers.toFloatBuffer(mirror_h_with_crop);

                // The camera that streamed into the previous texture has been released.
                if (mCameraSurfaceTex != null) {
                    mCameraSurfaceTex.release();
                }
                // From here mCameraSurfaceTextureName is nonzero, so processCameraFrame starts
                // latching camera frames. The new SurfaceTexture goes to the handler as msg.obj.
                mCameraSurfaceTextureName = GLHelpers.createTextureExternal();
                mCameraSurfaceTex = new SurfaceTexture(mCameraSurfaceTextureName);
                mCameraSurfaceTex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                        mCameraFrameAvailable = true;
                        requestStep();
                    }
                });

                Message msg = mMsgHandler.obtainMessage();
                msg.arg1 = MSG_START_CAMERA;
                msg.obj = mCameraSurfaceTex;
                mMsgHandler.sendMessage(msg);
            }
        });
    }

    // This lock also guards the mEventQueue
    private void queueEvent(final Runnable r) {
        // notifyAll wakes a renderer blocked in processEvents without adding a step. The woken
        // call then returns, the render loop goes round, and the next processEvents call runs the
        // new event first.
        synchronized (mStepLock) {
            mEventQueue.add(r);
            mStepLock.notifyAll();
        }
    }

    /**
     * arg2 is progress in thousandths; a position of 12.5 in a duration of 50 gives 250. A zero or
     * negative duration sends nothing, which also avoids dividing by zero.
     */
    private void sendProgressUpdate(float position, float duration) {
        if (duration <= 0.0f) {
            return;
        }
        Message msg = mMsgHandler.obtainMessage();
        msg.arg1 = MSG_VIDEO_PROGRESS_UPDATE;
        msg.arg2 = (int)(1000.0f * position / duration);
        mMsgHandler.sendMessage(msg);
    }

    /**
     * Owns the EGL context. Every GL call and every queued event runs on this thread, while the
     * listener methods only hand over the SurfaceTexture under mLock.
     */
    private class Renderer extends Thread implements TextureView.SurfaceTextureListener {
        private boolean mDone;
        private SurfaceTexture mSurfaceTexture;
        private EglCore mEglCore;
        /**
         * True after CeneLib.requestVideoFrame returned true and until that frame is latched, so
         * only one decoded frame is requested at a time.
         */
        private boolean mVideoFrameRequested;

        private GLHelpers.GLBlitProgram mBlitExtProgram;
        private GLHelpers.GLBlitProgram mBlitExtUYVYProgram;
        private GLHelpers.GLBlitProgram mBlitProgram;
        private GLHelpers.GLBlitProgram mBlitColorProgram;

        /**
         * Offscreen 640x640 targets for the camera image, the video image and the composite; the
         * composite is both shown and recorded.
         */
        private GLHelpers.FrameBuffer mCamFbo;
        private GLHelpers.FrameBuffer mVidFbo;
        private GLHelpers.FrameBuffer mResultFbo;

        private GLHelpers.GLRect mDisplayRect;
        private GLHelpers.GLRect mVideoBarRect;
        private GLHelpers.GLRect mWaterMarkRect;

        private int mGreenProgram;
        private FloatBuffer mGreenVertices;
        private FloatBuffer mVidTexCrdBuf;
        private int mWaterMarkTex;
        private int mGreenLutTex;
        private int mLutTexHandle;
        private int mCamTexHandle;
        private int mVideoTexHandle;
        private int mPositionHandle;
        private int mVidTexCrdHandle;
        private int mCamTexCrdHandle;

        /**
         * Clip-space square as top-left, top-right, bottom-right, bottom-left, drawn as a triangle
         * fan.
         */
        private final float[] mSquareVertices = {
                -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, -1.0f, 0.0f};
        private final float[] mVidTexCrds = {
                0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f
        };
        /**
         * The same crop requestCameraStart computes for a margin of 0.125, which is a preview
         * whose height is 0.75 of its width.
         */
        private final float[] mCamTexCrds = {
                0.875f, 1.0f, 0.875f, 0.0f, 0.125f, 0.0f, 0.125f, 1.0f
        };
        /**
         * RGBA: red at 0.6 alpha.
         */
        private final float[] mVideoBarColor = {1.0f, 0.0f, 0.0f, 0.6f};
        /**
         * Guards mDone and mSurfaceTexture between the listener callbacks, halt and the renderer
         * thread.
         */
        private Object mLock = new Object();

        public Renderer() {
            super("GLTextureView Renderer");
        }

        /**
         * Each turn of the outer loop waits for a surface, builds a new EGL context and window
         * surface, renders until the surface goes away or a halt arrives, and then tears them down
         * and waits again.
         */
        @Override
        public void run() {
            Log.d(TAG, "Renderer thread staring");

            while (true) {
                SurfaceTexture surfaceTexture = null;

                // Latch the SurfaceTexture when it becomes available.
                // It's not actually safe to hold on to it (e.g. in a field) outside the lock.
                synchronized (mLock) {
                    // The assignment inside the condition copies the surface into a local while
                    // the lock is held.
                    while (!mDone && (surfaceTexture = mSurfaceTexture) == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);     // not expected
                        }
                    }
                    if (mDone) {
                        break;
                    }
                }

                // Create an EGL surface for the SurfaceTexture.
                mEglCore = new EglCore(null, 0);
                GLWindowSurface windowSurface = new GLWindowSurface(mEglCore, surfaceTexture);

                // Render frames until we're told to stop or the SurfaceTexture is destroyed.
                windowSurface.makeCurrent();
                doAnimation(windowSurface);
                windowSurface.release();
                mEglCore.release();

                // Release here unless the listener callback releases it, or the view still holds
                // it after a halt
                synchronized (mLock) {
                    if (!sReleaseInCallback && mSurfaceTexture == null) {
                        surfaceTexture.release();
                    }
                }
            }

            // Drops events that never ran, so they cannot run on a renderer built later.
            synchronized (mStepLock) {
                mEventQueue.clear();
            }
            Log.d(TAG, "Renderer thread exiting");
        }

        /**
         * Texture units 0, 1 and 2 match the lutGreen, liveTex and videoTex sampler values set in
         * doAnimation; changing one side means changing the other. It draws into whichever
         * framebuffer is bound.
         */
        private void drawGreen(int camTex, int videoTex, int greenLutTex) {
            GLES20.glUseProgram(mGreenProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, greenLutTex);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, camTex);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoTex);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mGreenVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mVidTexCrdHandle, 2, GLES20.GL_FLOAT, false, 0, mVidTexCrdBuf);
            GLES20.glEnableVertexAttribArray(mVidTexCrdHandle);
            GLES20.glVertexAttribPointer(mCamTexCrdHandle, 2, GLES20.GL_FLOAT, false, 0, mCamTexCrdBuf);
            GLES20.glEnableVertexAttribArray(mCamTexCrdHandle);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        }

        /**
         * Latches the newest camera image into its external texture, then blits it through the
         * rotated mCamRect into mCamFbo and returns that framebuffer's texture. It returns 0 until
         * requestCameraStart has made a camera texture.
         */
        private int processCameraFrame() {
            int camTex = 0;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            if (mCameraSurfaceTextureName != 0) {
                mCameraSurfaceTex.updateTexImage();
                camTex = mCamFbo.mTexName;
                mCamFbo.bind();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLHelpers.drawRect(mCamRect, mBlitExtProgram);
                mCamFbo.unbind();
            }
            return camTex;
        }

        /**
         * The framebuffer is cleared to green first, so any area that the scaled or moved mVidRect
         * leaves uncovered is green. The caller checks that mVideoSurfaceTexture exists.
         */
        private int processVideoFrame() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            mVideoSurfaceTexture.updateTexImage();
            mVidFbo.bind();
            GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLHelpers.drawRect(mVidRect, mBlitExtUYVYProgram);
            mVidFbo.unbind();
            return mVidFbo.mTexName;
        }

        /**
         * The bar rect spans the full width along the bottom edge. Scaling x about the origin
         * keeps it centred, so a fraction of 0.5 covers x from -0.5 to 0.5.
         */
        private void drawVideoBar(float position, float duration) {
            float frac;
            if (duration <= 0.0f) {
                return;
            }
            frac = position / duration;
            Matrix.setIdentityM(mVideoBarRect.mMat, 0);
            Matrix.scaleM(mVideoBarRect.mMat, 0, frac, 1.0f, 1.0f);
            mBlitColorProgram.use();
            GLES20.glUniform4fv(mBlitColorProgram.mColorLoc, 1, mVideoBarColor, 0);
            GLES20.glVertexAttribPointer(mBlitColorProgram.mPositionLoc, 3, GLES20.GL_FLOAT,
                    false, 0, mVideoBarRect.mVertices);
            GLES20.glEnableVertexAttribArray(mBlitColorProgram.mPositionLoc);
            GLES20.glUniformMatrix4fv(mBlitColorProgram.mTransformLoc, 1, false, mVideoBarRect.mMat, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            GLES20.glDisableVertexAttribArray(mBlitColorProgram.mPositionLoc);
        }

        /**
         * Runs every queued event while holding mStepLock, so queueEvent and requestStep callers
         * block until the events finish. It returns true only when its sleep or wait is
         * interrupted, and that makes doAnimation leave.
         */
        private boolean processEvents() {
            synchronized (mStepLock) {
                while (!mEventQueue.isEmpty()) {
                    Runnable event = mEventQueue.remove(0);
                    if (event != null) {
                        event.run();
                    }
                }
            }

            // While disabled, it consumes a pending step but does not wait for one, so the loop
            // checks the surface and mDone about five times a second.
            if (!mEnabled) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    return true; // renderer halted, we should exit
                }
                synchronized (mStepLock) {
                    if (mStepCnt > 0) {
                        mStepCnt--;
                    }
                }
                return false;
            }
            // else enabled, wait on the requested steps

            synchronized (mStepLock) {
                if (mStepCnt > 0) {
                    mStepCnt--;
                } else {
                    try {
                        // Woken by requestStep or queueEvent. A wake without a step leaves the
                        // count at zero and simply returns to the loop.
                        mStepLock.wait();
                    } catch (InterruptedException e) {
                        return true; // renderer halted, we should exit
                    }
                    if (mStepCnt > 0) {
                        mStepCnt--;
                    }
                }
            }
            return false;
        }

        /**
         * Sets up the GL resources and renders frames on requested steps until the
         * SurfaceTexture goes away or the renderer is halted.
         */
        private void doAnimation(GLWindowSurface eglSurface) {
            int camTex;
            // The size is read once per surface, and onSurfaceTextureSizeChanged only logs, so the
            // viewport keeps the size the surface had when rendering began.
            mSurfaceWidth = eglSurface.getWidth();
            mSurfaceHeight = eglSurface.getHeight();
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(false);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Rebuilt for each new surface. This also puts back the default camera crop, replacing
            // one set by an earlier requestCameraStart.
            mGreenVertices = GLHelpers.toFloatBuffer(mSquareVertices);
            mVidTexCrdBuf = GLHelpers.toFloatBuffer(mVidTexCrds);
            mCamTexCrdBuf = GLHelpers.toFloatBuffer(mCamTexCrds);

            Bitmap tmp;
            // Pre-multiplied alpha, so we assume that the alpha of the
            // current framebuffer is also at the correct alpha value, and
            // set the blend correspondingly
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the resource at its pixel size instead of scaling it for screen density.
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            tmp = BitmapFactory.decodeResource(CeneApp.getAppContext().getResources(),
                    R.drawable.watermark, options);
            mWaterMarkTex = GLHelpers.createTexture();
            // texImage2D fills the 2D texture bound on the active unit, which is unit 0.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tmp, 0);

            // The watermark is 0.5 clip units wide and keeps the bitmap's aspect ratio, with its
            // top-right corner at (0.9, 0.9). A 200x100 bitmap gives a ratio of 0.5 and a rect
            // from (0.4, 0.65) to (0.9, 0.9).
            float wm_h_to_w = tmp.getHeight()/(float)tmp.getWidth();
            mWaterMarkRect = new GLHelpers.GLRect(new RectF(0.9f - 0.5f, 0.9f - 0.5f * wm_h_to_w, 0.9f, 0.9f));
            // Replaces a camera rect built by an earlier requestCameraStart, which drops its
            // rotation.
            mCamRect = new GLHelpers.GLRect(new RectF(1.0f, 1.0f, -1.0f, -1.0f));
            // scaleEvent and translateEvent start to act once this rect exists.
            mVidRect = new GLHelpers.GLRect(new RectF(-1.0f, 1.0f, 1.0f, -1.0f));
            mDisplayRect = new GLHelpers.GLRect(new RectF(-1.0f, 1.0f, 1.0f, -1.0f));
            mVideoBarRect = new GLHelpers.GLRect(new RectF(-1.0f, -0.95f, 1.0f, -1.0f));

            tmp = GLHelpers.rawToBmp(R.raw.lut_alpha7);
            mGreenLutTex = GLHelpers.createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tmp, 0);
            mBlitExtProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_ext_fs);
            mBlitExtUYVYProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_ext_uyvy_fs);
            mBlitProgram = new GLHelpers.GLBlitProgram(R.raw.blit_vs, R.raw.blit_fs);
            mBlitColorProgram = new GLHelpers.GLBlitProgram(R.raw.blit_color_vs, R.raw.blit_color_fs);
            mGreenProgram = GLHelpers.createProgram(R.raw.green_vs, R.raw.green_fs);
            GLES20.glUseProgram(mGreenProgram);
            mPositionHandle = GLES20.glGetAttribLocation(mGreenProgram, "position");
            mVidTexCrdHandle = GLES20.glGetAttribLocation(mGreenProgram, "clipCoordIn");
            mCamTexCrdHandle = GLES20.glGetAttribLocation(mGreenProgram, "liveCoordIn");
            mLutTexHandle = GLES20.glGetUniformLocation(mGreenProgram, "lutGreen");
            // Sampler values are stored in the program object, so setting them once here is enough
            // for every drawGreen call.
            GLES20.glUniform1i(mLutTexHandle, 0);
            mCamTexHandle = GLES20.glGetUniformLocation(mGreenProgram, "liveTex");
            GLES20.glUniform1i(mCamTexHandle, 1);
            mVideoTexHandle = GLES20.glGetUniformLocation(mGreenProgram, "videoTex");
            GLES20.glUniform1i(mVideoTexHandle, 2);

            mCamFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, true);
            mVidFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, true);
            mResultFbo = new GLHelpers.FrameBuffer(OUTPUT_VIDEO_WIDTH, OUTPUT_VIDEO_HEIGHT, false);

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Shows one black frame before the first composite is ready.
            eglSurface.swapBuffers();
            camTex = 0;
            mVideoTex = 0;
            boolean doUpdate = false;
            int fpsFrameCnt = 0;
            long fpsLastTs = 0;

            while (true) {
                // Check to see if the TextureView's SurfaceTexture is still valid.
                synchronized (mLock) {
                    SurfaceTexture surfaceTexture = mSurfaceTexture;
                    // A halt takes effect once the events queued before it, such as the stops
                    // from onPause, have run.
                    if (surfaceTexture == null || mDone && mEventQueue.isEmpty()) {
                        Log.d(TAG, "doAnimation exiting");
                        break;
                    }
                }

                if (processEvents()) {
                    break;
                }

                if (mEnabled) { // render on video frame or camera frame

                    // Only while recording: when CeneLib reports the clip finished, playback stops
                    // and the recording is reported as completed, and nothing is drawn on this
                    // pass.
                    if (mIsRecording && CeneLib.isVideoFinished()) {
                        stopVideoPriv();
                        stopRecordingPriv(false);
                        continue;
                    }

                    if (mCameraFrameAvailable) {
                        mCameraFrameAvailable = false;
                        camTex = processCameraFrame();
                        doUpdate = true;
                    }
                    // One timestamp per pass serves as the video frame time for recording and as
                    // the fps clock.
                    long ts = System.nanoTime();
                    if (mVideoFrameAvailable && mVideoSurfaceTexture != null) {
                        mVideoFrameAvailable = false;
                        mVideoFrameRequested = false;
                        mVideoFrameTs = ts;
                        mVideoTex = processVideoFrame();
                        doUpdate = true;
                        if (mIsRecording) {
                            float pos = CeneLib.getVideoPosition();
                            float dur = CeneLib.getVideoDuration();
                            sendProgressUpdate(pos, dur);
                        }
                    }

                    // Asks CeneLib for the next frame only when none is pending; a request that
                    // returns false is tried again on the next pass.
                    if (!mVideoFrameRequested) {
                        mVideoFrameRequested = CeneLib.requestVideoFrame();
                    }

                    // Composes only once both a camera frame and a video frame exist and something
                    // new arrived on this pass. While recording, mVideoTex is zeroed after each
                    // recorded frame, so new camera frames alone draw nothing until the next video
                    // frame.
                    if (camTex <= 0 || mVideoTex <= 0 || !doUpdate) {
                        continue;
                    }

                    mResultFbo.bind();
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // do the green screen
                    drawGreen(camTex, mVideoTex, mGreenLutTex);

                    // watermark
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterMarkTex);
                    GLHelpers.drawRect(mWaterMarkRect, mBlitProgram);
                    GLES20.glDisable(GLES20.GL_BLEND);
                    mResultFbo.unbind();
                    // Sets the viewport back to the window size after drawing offscreen.
                    GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mResultFbo.mTexName);
                    GLHelpers.drawRect(mDisplayRect, mBlitProgram);

                    // glFinish waits for the composite to be fully drawn before the recorder is
                    // given its texture. Zeroing the timestamp and mVideoTex records each video
                    // frame once.
                    if (mIsRecording && mVideoFrameTs != 0) {
                        GLES20.glFinish();
                        CeneLib.recordTexFrame(mVideoFrameTs, mResultFbo.mTexName);
                        mVideoFrameTs = 0;
                        mVideoTex = 0;
                    }

                    eglSurface.swapBuffers();

                    doUpdate = false;
                    // fps update
                    long dt = ts - fpsLastTs;
                    fpsFrameCnt++;
                    if (dt > 1000000000) { // update every second
                        Log.d(TAG, "fps " + fpsFrameCnt/(dt/1000000000.0f));
                        fpsLastTs = ts;
                        fpsFrameCnt = 0;
                    }

                }
            }

            // Frees the framebuffers while the context is still current, before run releases the
            // window surface and EglCore.
            if (mCamFbo != null) {
                mCamFbo.free();
            }
            if (mVidFbo != null) {
                mVidFbo.free();
            }
            if (mResultFbo != null) {
                mResultFbo.free();
            }
            Log.d(TAG, "Renderer exiting");
        }

        /**
         * Tells the thread to stop running and waits until it has left the surface.  Called on
         * arbitrary thread, probably not the renderer thread.
         */
        private void halt() {
            synchronized (mLock) {
                mDone = true;
                // This wakes a renderer that is waiting for a surface; the step below wakes an
                // active render loop, which checks mDone on each pass.
                mLock.notify();
            }
            // Wakes a render loop that is waiting for a step.
            requestStep();
            try {
                // Blocks the caller until run returns, so no GL work or queued event runs after
                // halt. It must not be called from the renderer thread, because a thread joining
                // itself waits forever.
                join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);     // not expected
            }
        }

        // ----- SurfaceTextureListener -----

        // Called from arbitrary thread (not the renderer thread).
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            // Wakes run if it is waiting for a surface. onResume also calls this directly for a
            // view whose surface already exists.
            Log.d(TAG, "onSurfaceTextureAvailable(" + width + "x" + height + ")");
            synchronized (mLock) {
                mSurfaceTexture = st;
                mLock.notify();
            }
        }

        // Called from arbitrary thread (not the renderer thread).
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            // The viewport is not changed here; it keeps the size read when doAnimation began.
            Log.d(TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
        }

        // Called from arbitrary thread (not the renderer thread).
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            synchronized (mLock) {
                // The render loop sees the null on its next pass and leaves doAnimation.
                mSurfaceTexture = null;
                // Returning false tells TextureView not to release the texture. The renderer then
                // releases it in run after leaving doAnimation; a halted renderer has left it.
                return sReleaseInCallback || mDone;
            }
        }

        // Called from arbitrary thread (not the renderer thread).
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    }
}
