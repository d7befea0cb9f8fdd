/*
 * Runs the app's single screen as a four-page flow held in a ViewFlipper: pick a clip, record
 * against it with the camera, preview the result, then save or share it. Each page view reports
 * back through a listener. The activity answers by handing the next page its input (the downloaded
 * clip path, the recorded video, the saved video) and stepping forward. mCurrentPage mirrors the
 * flipper's child index, and every step goes through updateState, which activates only the visible
 * page and rebuilds the action bar for it.
 */
package com.rensazo.cene;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.ParseObject;
import com.unity3d.ads.android.IUnityAdsListener;

import java.io.File;

public class CeneActivity extends Activity
						  implements IUnityAdsListener {
	private static final String TAG = "CeneActivity";

	/**
	 * Child indices in the flipper. Navigation changes mCurrentPage by one per showNext or
	 * showPrevious, so these values must follow the order of the flipper's children.
	 */
	private static final int CLIP_PAGE      = 0;
	private static final int CAMERA_PAGE    = 1;
	private static final int PREVIEW_PAGE   = 2;
	private static final int SAVESHARE_PAGE = 3;

	public static final boolean USE_UNITY_ADS = false;
	public static final String UNITY_GAME_ID  = "YOUR_UNITY_GAME_ID";

	private ViewFlipper mViewFlipper;
	private ClipView mClipView;
	private CameraView mCameraView;
	private VideoPreview mVideoPreview;
	private SaveShareView mSaveShareView;
	private Button mLatestBtn;
	private Button mTop100Btn;
	private ProgressDialog mProgressDlg;
	private int mCurrentPage = CLIP_PAGE;

	/**
	 * Set when a clip is picked. The name becomes the camera page title, and the id is passed to
	 * the camera and preview views.
	 */
	private String mCurrentClipName;
	private String mCurrentClipId;
	/**
	 * Blocks a second download while one is running. Both completion and failure clear it.
	 */
	private boolean mDownloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    mViewFlipper = (ViewFlipper) findViewById(R.id.main_viewFlipper);

	    mClipView = (ClipView) findViewById(R.id.clip_view);
	    mClipView.setListener(new ClipView.ClipListListener() {
			@Override
			public void onItemClicked(ParseObject object) {
				if(!mDownloading) {
					mDownloading = true;
					mCurrentClipName = object.getString("title");
					mCurrentClipId = object.getObjectId();

					mProgressDlg = new ProgressDialog(CeneActivity.this);
					mProgressDlg.setMessage("Downloading...");
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDlg.setCancelable(false);
					mProgressDlg.setIndeterminate(false);
					mProgressDlg.setProgress(0);
					mProgressDlg.show();

					// The dialog cannot be cancelled, so the user stays on this page until the
					// loader reports completion or failure.
					MediaLoader.get((String)object.get("clipUrl"), new MediaLoader.MediaLoaderListener() {
						@Override
						public void onProgressUpdate(int id, int progress) {
							// The dialog is dropped in onPause
							if(mProgressDlg != null) {
								mProgressDlg.setProgress(progress);
							}
						}

						@Override
						public void onCompleted(int id, File file) {
							if(mProgressDlg != null) {
								mProgressDlg.dismiss();
								mProgressDlg = null;
							}

							// The camera gets the video before stepping forward, so it already
							// holds it when updateState activates it.
							mCameraView.setVideo(file.getAbsolutePath(), mCurrentClipId);
							gotoForward();
							mDownloading = false;
						}

						@Override
						public void onFailed(int id) {
							if(mProgressDlg != null) {
								mProgressDlg.dismiss();
								mProgressDlg = null;
							}
							Toast.makeText(CeneActivity.this, R.string.clip_download_failed, Toast.LENGTH_SHORT).show();
							Log.e(TAG, "Download failed");
							mDownloading = false;
						}
					});
				}
			}
		});

	    mCameraView = (CameraView) findViewById(R.id.camera_view);
	    mCameraView.setListener(new CameraView.CameraViewListener() {
			@Override
			public void onVideoRecorded(String videoPath) {
				// Stepping forward runs updateState, which activates the preview before it is
				// asked to play the recording.
				gotoForward();
				mVideoPreview.playVideo(videoPath, mCurrentClipId);
			}
		});

	    mVideoPreview = (VideoPreview) findViewById(R.id.video_preview);
	    mVideoPreview.setListener(new VideoPreview.VideoPreviewListener() {
			@Override
			public void onVideoSaved(String videoPath) {
				mSaveShareView.setCurrentVideo(videoPath);
				gotoForward();
			}
		});

	    mSaveShareView = (SaveShareView) findViewById(R.id.saveshare_view);
	}

	public void gotoStart() {
		if(!mViewFlipper.getCurrentView().equals(mClipView)) {
			mViewFlipper.setDisplayedChild(CLIP_PAGE);
			mCurrentPage = CLIP_PAGE;
			updateState();
		}
	}

	/**
	 * Returns true only when it finishes the activity from the clip page. From save/share it jumps
	 * to the start rather than back to the preview.
	 */
	private boolean gotoBack() {
		if(mCurrentPage == SAVESHARE_PAGE) {
			gotoStart();
			return false;
		}
		if(mViewFlipper.getCurrentView().equals(mClipView)) {
			finish();
			return true;
		} else {
			mViewFlipper.setInAnimation(this, R.anim.in_from_left);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_right);
			mViewFlipper.showPrevious();
			mCurrentPage--;
			updateState();
			return false;
		}
	}

	/**
	 * Advances one page with a right-to-left slide. On the last page it does nothing and returns
	 * true.
	 */
	private boolean gotoForward() {
		if(mViewFlipper.getCurrentView().equals(mSaveShareView)) {
			return true;
		} else {
			mViewFlipper.setInAnimation(this, R.anim.in_from_right);
			mViewFlipper.setOutAnimation(this, R.anim.out_to_left);
			mViewFlipper.showNext();
			mCurrentPage++;
			updateState();
			return false;
		}
	}

	/**
	 * Activates only the current page's view and sets the action bar for it. The clip page gets
	 * the latest/top 100 buttons and no up arrow. Camera and preview get an up arrow and a
	 * centered title, and save/share gets a title with no up arrow. Without an action bar, only
	 * the menu is refreshed.
	 */
	private void updateState() {
		ActionBar bar = getActionBar();
		if(bar != null && mViewFlipper != null) {
			if(mCurrentPage == CLIP_PAGE) {
				mClipView.setActive(true);
				mCameraView.setActive(false);
				mVideoPreview.setActive(false);

				bar.setDisplayHomeAsUpEnabled(false);
				bar.setHomeButtonEnabled(false);
				bar.setDisplayUseLogoEnabled(false);
				bar.setDisplayShowTitleEnabled(false);
				ActionBar.LayoutParams params = new ActionBar.LayoutParams(
		                ActionBar.LayoutParams.WRAP_CONTENT,
		                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				bar.setDisplayShowCustomEnabled(true);
				// This view is inflated afresh on every visit, so the button fields are re-pointed
				// at the new views before updateAbButtons reads them.
				View v = getLayoutInflater().inflate(R.layout.clipview_ab, null);
				bar.setCustomView(v, params);

				mLatestBtn = (Button) v.findViewById(R.id.ab_latestBtn);
				mTop100Btn = (Button) v.findViewById(R.id.ab_top100Btn);
				updateAbButtons();
			} else if(mCurrentPage == CAMERA_PAGE) {
				mClipView.setActive(false);
				mCameraView.setActive(true);
				mVideoPreview.setActive(false);

				bar.setDisplayHomeAsUpEnabled(true);
				bar.setHomeButtonEnabled(true);
				setCenteredTitle(mCurrentClipName);
			} else if(mCurrentPage == PREVIEW_PAGE) {
				mClipView.setActive(false);
				mCameraView.setActive(false);
				mVideoPreview.setActive(true);

				bar.setDisplayHomeAsUpEnabled(true);
				bar.setHomeButtonEnabled(true);
				setCenteredTitle(getResources().getString(R.string.videopreview_title));
			} else if(mCurrentPage == SAVESHARE_PAGE) {
				mClipView.setActive(false);
				mCameraView.setActive(false);
				mVideoPreview.setActive(false);

				bar.setDisplayHomeAsUpEnabled(false);
				bar.setHomeButtonEnabled(false);
				setCenteredTitle(getResources().getString(R.string.saveshareview_title));
			}
		}
		// Runs even without an action bar, so the options menu is rebuilt for the new page.
		invalidateOptionsMenu();
	}

	/**
	 * Hides the standard title and logo and shows the given text in a newly inflated, centered
	 * custom view.
	 */
	private void setCenteredTitle(String string) {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View v = getLayoutInflater().inflate(R.layout.centertext_ab, null);
		getActionBar().setCustomView(v, params);

		TextView title = (TextView) v.findViewById(R.id.ab_title);
		title.setText(string);
	}

	/**
	 * Highlights the button that matches the list the clip view reports showing. It relies on the
	 * buttons set by updateState on the clip page.
	 */
	private void updateAbButtons() {
		if(mClipView.showsLatest()) {
			mLatestBtn.setSelected(true);
			mTop100Btn.setSelected(false);
		} else {
			mLatestBtn.setSelected(false);
			mTop100Btn.setSelected(true);
		}
	}

	/**
	 * Refreshes the highlight from the clip view's own state after switching, rather than assuming
	 * the switch took effect.
	 */
	public void latestBtnClicked(View view) {
		mClipView.showLatest();
		updateAbButtons();
	}

	public void top100BtnClicked(View view) {
		mClipView.showTop100();
		updateAbButtons();
	}

	@Override
	public void onBackPressed() {
		gotoBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.test_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow acts like the Back key.
        case android.R.id.home:
        	gotoBack();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Deactivates every page and drops the progress dialog. Download callbacks check for the null
	 * dialog, and mDownloading stays set until one of them arrives.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CeneLib.toggleProf(false);
		mClipView.setActive(false);
		mCameraView.onPause();
		mVideoPreview.setActive(false);
		if(mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	/**
	 * updateState restores the active flag that onPause cleared from the current page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CeneLib.toggleProf(true);
		mCameraView.onResume();
		updateState();
	}

	// IUnityAdsListener
	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onVideoCompleted(String arg0, boolean arg1) {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onFetchCompleted() {
	}

	@Override
	public void onFetchFailed() {
	}
}
