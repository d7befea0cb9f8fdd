package com.rensazo.cene;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

/**
 * The camera page: the live camera and the picked clip, composited by a VideoProcessor on a square
 * TextureView, with buttons to switch camera and to start or stop a recording. A pinch scales the
 * clip and a drag moves it.
 */
public class CameraView extends LinearLayout {

	static private final String TAG = "CameraView";

	private CameraViewListener mListener;

	private TextureView mTextureView;
	private ProgressIndicator mProgressIndicator;
	private ImageButton mCaptureBtn;
	private ScaleGestureDetector mScaleDetector;
	private float mLastTouchX;
	private float mLastTouchY;

	private VideoProcessor mVideoProcessor;
	private Camera mCamera;
	private int mCameraId;
	private String mRecordingPath;

	/**
	 * Takes the processor's messages on the UI thread; the message type is in arg1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case VideoProcessor.MSG_START_CAMERA:
				startPreview((SurfaceTexture) msg.obj);
				break;
			case VideoProcessor.MSG_VIDEO_RECORDING_STATE_UPDATE:
				mCaptureBtn.setImageResource(msg.arg2 == VideoProcessor.MSG_ARG_RECORDING_STARTED ?
						R.drawable.ic_stop_rec : R.drawable.ic_rec);
				if (msg.arg2 == VideoProcessor.MSG_ARG_RECORDING_COMPLETED && mListener != null) {
					mListener.onVideoRecorded(mRecordingPath);
				}
				break;
			case VideoProcessor.MSG_VIDEO_PROGRESS_UPDATE:
				// The processor sends thousandths of the clip.
				mProgressIndicator.setValues(msg.arg2, 1000);
				break;
			}
		}
	};

	public interface CameraViewListener {
		public void onVideoRecorded(String videoPath);
	}

	public CameraView(Context context) {
		super(context);
		initComponent(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.cameraview, this, true);

		mProgressIndicator = (ProgressIndicator) findViewById(R.id.cv_videoProgress);

		mTextureView = (TextureView) findViewById(R.id.cv_videoView);
		// A square view, as wide as the screen, like the recorded video.
		int previewSize = UIHelpers.getScreenSize((Activity) getContext()).x;
		mTextureView.getLayoutParams().width = previewSize;
		mTextureView.getLayoutParams().height = previewSize;
		mVideoProcessor = new VideoProcessor(mTextureView, mHandler);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mVideoProcessor.scaleEvent(detector.getScaleFactor() - 1.0f);
				return true;
			}
		});
		mTextureView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mScaleDetector.onTouchEvent(event);
				// A one finger drag moves the clip; the view's width and height span two units
				// of clip space, whose y axis points up.
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
						&& !mScaleDetector.isInProgress()) {
					mVideoProcessor.translateEvent(2.0f * (event.getX() - mLastTouchX) / v.getWidth(),
							-2.0f * (event.getY() - mLastTouchY) / v.getHeight());
				}
				mLastTouchX = event.getX();
				mLastTouchY = event.getY();
				return true;
			}
		});

		findViewById(R.id.cv_switchCamBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Camera.getNumberOfCameras() > 1) {
					mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
					releaseCamera();
					openCamera();
				}
			}
		});

		mCaptureBtn = (ImageButton) findViewById(R.id.cv_captureBtn);
		mCaptureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoProcessor.isRecording()) {
					mVideoProcessor.stopRecording(true);
				} else {
					mRecordingPath = CeneApp.getDiskCacheDir() + "/recording.mp4";
					mVideoProcessor.startRecording(mRecordingPath);
				}
			}
		});
	}

	public void setListener(CameraViewListener listener) {
		mListener = listener;
	}

	/**
	 * The downloaded clip that plays behind the camera image.
	 */
	public void setVideo(String videoPath, String clipId) {
		mVideoProcessor.playVideo(videoPath);
	}

	public void setActive(boolean set) {
		mVideoProcessor.setEnabled(set);
		if (set) {
			openCamera();
		} else {
			releaseCamera();
		}
	}

	public void onResume() {
		mVideoProcessor.onResume();
	}

	public void onPause() {
		releaseCamera();
		mVideoProcessor.onPause();
	}

	/**
	 * Opens the current camera and asks the processor for a texture to preview into; the preview
	 * starts when MSG_START_CAMERA brings it.
	 */
	private void openCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open(mCameraId);
			Camera.Parameters params = mCamera.getParameters();
			Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
			params.setPreviewSize(size.width, size.height);
			mCamera.setParameters(params);
			mVideoProcessor.requestCameraStart(size.width, size.height, previewAngle());
		} catch (RuntimeException e) {
			Log.e(TAG, "Camera " + mCameraId + " failed to open", e);
			releaseCamera();
			Toast.makeText(getContext(), R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview(SurfaceTexture texture) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewTexture(texture);
				mCamera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, "Camera preview failed", e);
			}
		}
	}

	/**
	 * The supported size nearest to 640x480 in area, the size that the processor's square crop
	 * expects.
	 */
	private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * The angle that turns the camera's image upright on the current display rotation.
	 */
	private int previewAngle() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = 90 * ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
