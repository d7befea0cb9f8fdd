/*
 * Drives the camera page and hands recording state messages to it directly, as the renderer thread
 * would. The first test checks that the capture button image follows the started and stopped
 * states, and that only a completed recording moves to the preview page carrying the recording
 * path. The second test checks that a camera that fails to open shows the failure toast.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class CameraPageTest extends CeneTestBase {

	/**
	 * Robolectric's drawable shadow keeps the resource id the drawable was created from, which
	 * tells which button image is showing.
	 */
	private static int shownImage(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void recordingMessagesFlipTheCaptureButtonAndACompletedRecordingOpensThePreview() throws Exception {
		CameraView cameraView = openCameraPage();
		// No toast here means openCamera did not take its failure path.
		assertNull(ShadowToast.getTextOfLatestToast());
		ImageButton capture = (ImageButton) cameraView.findViewById(R.id.cv_captureBtn);
		// The click sets CameraView's recording path, which the completed message later hands to
		// the listener.
		capture.performClick();
		sendRecordingState(cameraView, VideoProcessor.MSG_ARG_RECORDING_STARTED);
		assertEquals(R.drawable.ic_stop_rec, shownImage(capture));
		sendRecordingState(cameraView, VideoProcessor.MSG_ARG_RECORDING_STOPPED);
		assertEquals(R.drawable.ic_rec, shownImage(capture));
		assertEquals(CAMERA_PAGE, page());

		sendRecordingState(cameraView, VideoProcessor.MSG_ARG_RECORDING_COMPLETED);
		assertEquals(PREVIEW_PAGE, page());
		VideoPreview preview = (VideoPreview) activity.findViewById(R.id.video_preview);
		assertEquals(CeneApp.getDiskCacheDir() + "/recording.mp4", field(preview, "mCurrentVideo"));
	}

	@Test
	public void aCameraThatWontOpenShowsAMessage() throws Exception {
		// Removes the back camera that setUpHost registered, so openCamera has no camera to open.
		ShadowCamera.clearCameraInfo();
		openCameraPage();
		assertEquals(activity.getString(R.string.camera_open_failed), ShadowToast.getTextOfLatestToast());
	}
}
