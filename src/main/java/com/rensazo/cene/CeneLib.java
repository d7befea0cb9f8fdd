/*
 * Binds the native video playback and recording engine: a static initializer loads the native
 * libraries, and static natives play, record and profile. Frames reach native code through
 * SurfaceTextures, whose frame-available callbacks pass a stored native listener handle into
 * surfaceTextureFrameAvailable.
 */
package com.rensazo.cene;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

public class CeneLib {
	private static final String TAG = "CeneLib";

	static {
		// isNeon is native and is called while only "common" is loaded, so it must be defined
		// there. Its answer picks which engine library to load.
		System.loadLibrary("common");

		if(isNeon()) {
			Log.d(TAG, "Using neon");
			System.loadLibrary("cene_neon");
		} else {
			Log.d(TAG, "Not using neon");
			System.loadLibrary("cene");
		}
	}

	public static native void toggleProf(boolean enabled);
	public static native boolean isNeon();

	public static native boolean playVideo(Surface surface, int width, int height, String videoPath);
	public static native float getVideoDuration();
	public static native float getVideoPosition();
	public static native void stopVideo();
	public static native boolean isVideoFinished();
	public static native boolean requestVideoFrame();

	public static native void stopRecording();
	public static native boolean startRecording(String videoPath, int width, int height);
	public static native void recordTexFrame(long frameTs, int texName);

	public static native void surfaceTextureFrameAvailable(long nativeListener);
	private static class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
		private long mNativeListener;
		public SurfaceTextureListener(long l) { mNativeListener = l; }
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			surfaceTextureFrameAvailable(mNativeListener);
		}
	}

	public static Surface getSurfaceForTexture(SurfaceTexture tex) {
		return new Surface(tex);
	}

	public static void releaseSurface(SurfaceTexture tex, Surface surface) {
		if(surface != null) {
			surface.release();
		}
		if(tex != null) {
			tex.release();
		}
	}

	/**
	 * Writes the new external texture's name into texName[0] and returns the SurfaceTexture. A
	 * zero handle means no frame callbacks are attached. On any exception it returns null and
	 * leaves texName unchanged.
	 */
	public static SurfaceTexture createSurfaceTexture(int[] texName, long nativeListener) {
		try {
			int tex = GLHelpers.createTextureExternal();
			SurfaceTexture st = new SurfaceTexture(tex);

			if(nativeListener != 0) {
				st.setOnFrameAvailableListener(new SurfaceTextureListener(nativeListener));
			}

			texName[0] = tex;
			return st;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * updateTexImage must run on the thread whose GL context owns the texture.
	 */
	public static void updateSurfaceTexture(SurfaceTexture tex) {
		tex.updateTexImage();
	}
}
