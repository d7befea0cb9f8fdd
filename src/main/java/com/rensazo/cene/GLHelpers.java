package com.rensazo.cene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

/**
 * OpenGL ES 2.0 helpers for the renderer: textures, shader programs, textured rectangles and
 * offscreen frame buffers. Every call needs a current GL context.
 */
public class GLHelpers {
    /**
     * Texture coordinates for the four corners of a GLRect, in its vertex order: the rect's top
     * edge samples t = 1, so rects whose top lies above their bottom show a frame buffer upright.
     */
    private static final FloatBuffer sRectTexCoords = toFloatBuffer(new float[] {
            0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f
    });

    /**
     * A rectangle in clip space, drawn as a triangle fan through its own transform.
     */
    public static class GLRect {
        public FloatBuffer mVertices;
        public float[] mMat = new float[16];

        public GLRect(RectF rect) {
            mVertices = toFloatBuffer(new float[] {
                    rect.left, rect.top, 0.0f,
                    rect.right, rect.top, 0.0f,
                    rect.right, rect.bottom, 0.0f,
                    rect.left, rect.bottom, 0.0f
            });
            Matrix.setIdentityM(mMat, 0);
        }
    }

    /**
     * A program with attribute "position", optional attribute "texCoordIn", uniform mat4
     * "transform" and, for solid colours, uniform vec4 "color". Its sampler reads unit 0.
     */
    public static class GLBlitProgram {
        public int mProgram;
        public int mPositionLoc;
        public int mTexCoordLoc;
        public int mTransformLoc;
        public int mColorLoc;

        public GLBlitProgram(int vertexRawId, int fragmentRawId) {
            mProgram = createProgram(vertexRawId, fragmentRawId);
            mPositionLoc = GLES20.glGetAttribLocation(mProgram, "position");
            mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "texCoordIn");
            mTransformLoc = GLES20.glGetUniformLocation(mProgram, "transform");
            mColorLoc = GLES20.glGetUniformLocation(mProgram, "color");
        }

        public void use() {
            GLES20.glUseProgram(mProgram);
        }
    }

    /**
     * An offscreen RGBA target whose colour lands in the texture mTexName. linear picks linear
     * filtering for targets that the green pass resamples (the cropped, rotated camera and the
     * scaled clip); otherwise the texture is sampled at its nearest texels, as the result is read
     * back texel for texel.
     */
    public static class FrameBuffer {
        public int mTexName;
        private int mFboName;
        private int mWidth;
        private int mHeight;

        public FrameBuffer(int width, int height, boolean linear) {
            mWidth = width;
            mHeight = height;
            mTexName = createTexture();
            int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            int[] names = new int[1];
            GLES20.glGenFramebuffers(1, names, 0);
            mFboName = names[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboName);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTexName, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("frame buffer incomplete: 0x" + Integer.toHexString(status));
            }
        }

        /**
         * Draws into this buffer from now on, over its whole size. unbind leaves the viewport as
         * it is.
         */
        public void bind() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFboName);
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        public void unbind() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        public void free() {
            GLES20.glDeleteFramebuffers(1, new int[] { mFboName }, 0);
            GLES20.glDeleteTextures(1, new int[] { mTexName }, 0);
            mFboName = mTexName = 0;
        }
    }

    /**
     * Creates a 2D texture with clamped edges and linear filtering, and leaves it bound.
     */
    public static int createTexture() {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Creates an external (SurfaceTexture) texture and leaves it bound.
     */
    public static int createTextureExternal() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private static int createTexture(int target) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(target, names[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return names[0];
    }

    public static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buf = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(values).position(0);
        return buf;
    }

    /**
     * Decodes a raw resource image at its stored size, unscaled and undithered.
     */
    public static Bitmap rawToBmp(int rawId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream in = CeneApp.getAppContext().getResources().openRawResource(rawId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            close(in);
        }
    }

    /**
     * Compiles and links the two raw resource shaders into a program.
     */
    public static int createProgram(int vertexRawId, int fragmentRawId) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, readRaw(vertexRawId));
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(fragmentRawId));
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        return program;
    }

    /**
     * Draws the rect with the program and the texture bound to unit 0.
     */
    public static void drawRect(GLRect rect, GLBlitProgram program) {
        program.use();
        GLES20.glVertexAttribPointer(program.mPositionLoc, 3, GLES20.GL_FLOAT, false, 0, rect.mVertices);
        GLES20.glEnableVertexAttribArray(program.mPositionLoc);
        if (program.mTexCoordLoc >= 0) {
            GLES20.glVertexAttribPointer(program.mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, sRectTexCoords);
            GLES20.glEnableVertexAttribArray(program.mTexCoordLoc);
        }
        GLES20.glUniformMatrix4fv(program.mTransformLoc, 1, false, rect.mMat, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(program.mPositionLoc);
        if (program.mTexCoordLoc >= 0) {
            GLES20.glDisableVertexAttribArray(program.mTexCoordLoc);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }

    private static String readRaw(int rawId) {
        InputStream in = CeneApp.getAppContext().getResources().openRawResource(rawId);
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
