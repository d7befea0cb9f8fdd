/*
 * Robolectric tests of picking a clip on the clip page. A tap should raise the clip's server-side
 * view counter, download the clip into the media cache and hand it to the camera page's video
 * processor. A failed download should leave the app on the clip page with a message. A second tap
 * while a download is running should be ignored.
 */
package com.rensazo.cene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PickClipTest extends CeneTestBase {

	/**
	 * Runs a fresh query for the Clip row by object id on each call, so it reads the current
	 * viewCounter rather than the copy held by the list item.
	 */
	private static int serverViews(String id) throws Exception {
		return ParseQuery.getQuery("Clip").get(id).getInt("viewCounter");
	}

	@Test
	public void aTapCountsAViewDownloadsTheClipAndOpensTheCameraPage() throws Exception {
		startWithClips();
		ClipView.ClipListItem item = clip(0);
		String id = item.mObj.getObjectId();
		// The count is taken before the tap, so the test can expect exactly one more view.
		int views = serverViews(id);

		tapClip(0);
		waitFor("the camera page", () -> page() == CAMERA_PAGE);
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.ab_title);
		assertEquals(item.mText, title.getText().toString());
		// The cache is keyed by the clip's clipUrl; a file with non-zero length shows the download
		// finished.
		File clipFile = MediaLoader.getCached(item.mObj.getString("clipUrl"));
		assertTrue(clipFile != null && clipFile.length() > 0);
		CameraView cameraView = (CameraView) activity.findViewById(R.id.camera_view);
		// The camera view's video processor must use the cached file as its input video.
		assertEquals(clipFile.getAbsolutePath(), field(field(cameraView, "mVideoProcessor"), "mInputVideoName"));
		// The counter is updated asynchronously, so the test polls for views + 1 rather than
		// checking once.
		waitFor("the server's view count", () -> serverViews(id) == views + 1);
	}

	@Test
	public void aFailedDownloadShowsAMessageAndStaysOnTheClipPage() throws Exception {
		startWithClips();
		// Only the in-memory object is changed, pointing clipUrl at a path the local server does
		// not have, so the download fails.
		clip(0).mObj.put("clipUrl", "http://localhost:1337/media/no-such-clip.bin");
		tapClip(0);
		String failed = activity.getString(R.string.clip_download_failed);
		// The failure is reported in a toast, checked by its text.
		waitFor("the failure message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(CLIP_PAGE, page());
	}

	@Test
	public void aSecondTapDuringADownloadIsIgnored() throws Exception {
		startWithClips();
		tapClip(0);
		// The second tap comes while the first clip is still downloading.
		tapClip(1);
		waitFor("the camera page", () -> page() == CAMERA_PAGE);
		// A second download would have stepped on to the preview page by now.
		Thread.sleep(500);
		// Runs any callbacks still queued on the main looper, so a late second download would show
		// up before the page check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CAMERA_PAGE, page());
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.ab_title);
		// The title still shows the first clip, so the second tap had no effect.
		assertEquals(clip(0).mText, title.getText().toString());
	}
}
