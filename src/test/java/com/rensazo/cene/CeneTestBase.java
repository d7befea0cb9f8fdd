/*
 * Shared Robolectric host for the page tests. Before each test it grants the network state
 * permission, registers MediaProviderStub as the media store provider and adds one back camera;
 * after each test it clears Parse's static state. The helpers start CeneActivity, poll a condition
 * while idling the main looper, read the clip list and the flipper's page, reach the camera page
 * by tapping the first clip, and post recording state messages into the processor's handler
 * through reflection.
 */
package com.rensazo.cene;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs CeneApp and CeneActivity under Robolectric against the local Parse server (server/start.sh),
 * with the media provider stand-in in place of Robolectric's and one back camera.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CeneTestBase {
	/**
	 * Child indices of the main ViewFlipper, compared against page().
	 */
	static final int CLIP_PAGE = 0, CAMERA_PAGE = 1, PREVIEW_PAGE = 2, SAVESHARE_PAGE = 3;

	/**
	 * Bytes that recordAClip writes at the recording path, so tests can compare saved files
	 * against them.
	 */
	static final byte[] RECORDING = "the engine's recording".getBytes();

	protected ActivityController<CeneActivity> controller;
	protected CeneActivity activity;

	@Before
	public void setUpHost() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// On a back camera with display rotation 0, CameraView.previewAngle gives (90 - 0 + 360) %
		// 360 = 90.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void resetParse() {
		// Runs after every test so that the next test's CeneApp.onCreate can initialize Parse
		// again.
		ParseReset.destroy();
	}

	protected CeneActivity startActivity() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		controller = Robolectric.buildActivity(CeneActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/**
	 * Idles the main looper, where Parse and the loaders call back, until the condition holds.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed poll, so a condition that already holds
		// returns at once without idling.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			// The sleep gives background threads real time to work, and idle() then runs whatever
			// they posted to the main looper.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected ListView clipList() {
		return (ListView) activity.findViewById(R.id.cv_listView);
	}

	protected ClipView.ClipListItem clip(int position) {
		return (ClipView.ClipListItem) clipList().getAdapter().getItem(position);
	}

	protected List<String> clipTitles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < clipList().getAdapter().getCount(); i++) {
			titles.add(clip(i).mText);
		}
		return titles;
	}

	protected void startWithClips() throws Exception {
		startActivity();
		// Done as soon as the adapter has at least one item.
		waitFor("the server's clips", () -> !clipTitles().isEmpty());
	}

	protected void tapClip(int position) {
		// Simulates a tap on the row; the view argument is null and the id equals the position.
		clipList().performItemClick(null, position, position);
	}

	protected int page() {
		return ((ViewFlipper) activity.findViewById(R.id.main_viewFlipper)).getDisplayedChild();
	}

	protected CameraView openCameraPage() throws Exception {
		startWithClips();
		tapClip(0);
		// The page flip can depend on posted work, so this polls instead of asserting at once.
		waitFor("the camera page", () -> page() == CAMERA_PAGE);
		return (CameraView) activity.findViewById(R.id.camera_view);
	}

	/**
	 * Sends a recording state message as the processor's renderer thread would.
	 */
	protected static void sendRecordingState(CameraView cameraView, int state) throws Exception {
		// Reads CameraView's private mVideoProcessor, then that object's private mMsgHandler.
		Handler handler = (Handler) field(field(cameraView, "mVideoProcessor"), "mMsgHandler");
		Message msg = handler.obtainMessage();
		// arg1 holds the message type and arg2 the state, the layout that CameraView's
		// handleMessage switches on.
		msg.arg1 = VideoProcessor.MSG_VIDEO_RECORDING_STATE_UPDATE;
		msg.arg2 = state;
		handler.sendMessage(msg);
		// Idling delivers the message right away, so callers can assert on the result directly
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks a clip, starts a recording and completes it, which opens the preview page; returns the
	 * recording's path. The renderer, which can't run here, would have written the file.
	 */
	protected String recordAClip() throws Exception {
		CameraView cameraView = openCameraPage();
		// The click sets the recording path before the completed state reads it.
		cameraView.findViewById(R.id.cv_captureBtn).performClick();
		sendRecordingState(cameraView, VideoProcessor.MSG_ARG_RECORDING_STARTED);
		String path = CeneApp.getDiskCacheDir() + "/recording.mp4";
		// The file is written before the completed message, so it exists by the time the listener
		// receives the path.
		Files.write(new File(path).toPath(), RECORDING);
		sendRecordingState(cameraView, VideoProcessor.MSG_ARG_RECORDING_COMPLETED);
		return path;
	}

	protected static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class and not its superclasses, so the field
		// must be declared on the owner's own class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
