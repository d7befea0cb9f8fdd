/*
 * Robolectric tests of how the main activity moves between its pages: back and the action bar's up
 * item, back from the save/share page, and what pause and resume do to each page. Each test builds
 * its starting state with an inherited helper (recordAClip or startWithClips) and reads the
 * current page with page(). Private fields are read by name with field(), so renaming mActive,
 * mCamera, mVideoProcessor, mRenderer or mEnabled breaks these tests.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class NavigationTest extends CeneTestBase {

	@Test
	public void backAndUpStepOnePageBackAndBackOnTheClipPageFinishes() throws Exception {
		recordAClip();
		// After a recording, back goes one page back, to the camera page.
		activity.onBackPressed();
		assertEquals(CAMERA_PAGE, page());
		// The up item is delivered through onOptionsItemSelected with android.R.id.home, as a tap
		// on the action bar's home button would be.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(CLIP_PAGE, page());
		assertFalse(activity.isFinishing());
		// The clip page is the first page, so back here has nowhere to step to and finishes the
		// activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnTheSaveSharePageReturnsToTheClipPage() throws Exception {
		recordAClip();
		// The preview page's save button is the only way onto the save/share page.
		activity.findViewById(R.id.pv_save).performClick();
		assertEquals(SAVESHARE_PAGE, page());
		activity.onBackPressed();
		assertEquals(CLIP_PAGE, page());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseDeactivatesThePagesAndDropsTheDialogAndResumeReactivatesTheCurrentPage() throws Exception {
		startWithClips();
		View clipView = activity.findViewById(R.id.clip_view);
		tapClip(0);
		// Tapping a clip shows a downloading dialog; getLatestDialog picks it up so its state can
		// be checked after pause.
		Dialog downloading = ShadowDialog.getLatestDialog();
		assertTrue(downloading.isShowing());
		// Pause must both dismiss the dialog and clear the clip view's mActive flag; resume sets
		// the flag back.
		controller.pause();
		assertFalse(downloading.isShowing());
		assertEquals(false, field(clipView, "mActive"));
		controller.resume();
		assertEquals(true, field(clipView, "mActive"));

		// The download runs in the background, so the test polls until the camera page opens.
		waitFor("the camera page", () -> page() == CAMERA_PAGE);
		View cameraView = activity.findViewById(R.id.camera_view);
		// The processor is taken before pause so its fields can still be checked after pause
		// clears them.
		Object processor = field(cameraView, "mVideoProcessor");
		Camera camera = (Camera) field(cameraView, "mCamera");
		controller.pause();
		// Pause releases the camera and drops it, and resume must open a new one and restore the
		// renderer.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(field(cameraView, "mCamera"));
		assertNull(field(processor, "mRenderer"));
		assertEquals(false, field(processor, "mEnabled"));
		controller.resume();
		assertNotNull(field(cameraView, "mCamera"));
		assertNotNull(field(processor, "mRenderer"));
		assertEquals(true, field(processor, "mEnabled"));
	}
}
