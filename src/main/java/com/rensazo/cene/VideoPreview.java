/*
 * Plays a recorded video in a square TextureView through a single MediaPlayer that is reused for
 * every video. playVideo stores the path and clip id, and prepares the player straight away only
 * if the surface already exists. Otherwise onSurfaceTextureAvailable prepares the stored path
 * later. After preparing, the prepared listener starts playback and begins a 50 ms polling loop
 * that feeds the progress bar. The save button stores the file, reports the stored name to the
 * listener, stops playback and logs an analytics event. The player is released when the view is
 * detached.
 */
package com.rensazo.cene;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class VideoPreview extends LinearLayout {
	
	static private final String TAG = "VideoPreview";
	
	private VideoPreviewListener mListener;
	
	private TextureView mTextureView;
	private ProgressIndicator mProgressIndicator;
	private ImageButton mPlayBtn;

	private boolean mActive;
	private boolean mSurfaceReady;
	private String mCurrentVideo;
	private String mCurrentClipId;
	private MediaPlayer mMediaPlayer;
	private Surface mSurface;
	
	private Handler mProgressHandler = new Handler();
	/**
	 * While the player exists and is playing, it passes the position and duration in milliseconds
	 * to the bar and reschedules itself. Otherwise it posts (0, 0), which clears the bar and ends
	 * the loop because nothing reschedules it.
	 */
	private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
            	mProgressIndicator.setValues(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }else{
            	mProgressIndicator.setValues(0, 0);
            }
        }
	};

	public interface VideoPreviewListener {
		public void onVideoSaved(String filename);
	}
	
	public VideoPreview(Context context) {
		super(context);
		initComponent(context);
	}

	public VideoPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
    	initComponent(context);
	}
	
	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.previewview, this, true);
		
		mProgressIndicator = (ProgressIndicator)findViewById(R.id.pv_videoProgress);
		
		mPlayBtn = (ImageButton) findViewById(R.id.pv_playBtn);
		mPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMediaPlayer.start();
				mPlayBtn.setVisibility(View.GONE);
                mProgressHandler.post(mProgressRunnable);
			}
		});

		mTextureView = (TextureView) findViewById(R.id.pv_videoView);
		// Width and height are both set to the screen's width, so the preview is square.
		int previewSize = UIHelpers.getScreenSize((Activity)getContext()).x;
		mTextureView.getLayoutParams().width = previewSize;
		mTextureView.getLayoutParams().height = previewSize;
		 
		mMediaPlayer = new MediaPlayer();
		// When playback completes, the play button returns, and one more run of the progress task
		// finds a stopped player and clears the bar.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayBtn.setVisibility(View.VISIBLE);
			    mProgressHandler.post(mProgressRunnable);
			}
		});
		// Runs after a prepare() call from either playVideo or the surface callback, and is where
		// playback actually starts.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer.start();
				mPlayBtn.setVisibility(View.GONE);
				mProgressHandler.post(mProgressRunnable);
			}
		});
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				try {
					// The player is stopped and reset before it gets the new surface so that a
					// fresh data source can be set. mSurfaceReady becomes true only if no step in
					// this block throws.
					mMediaPlayer.stop();
					mMediaPlayer.reset();
					mSurface = new Surface(surface);
					mMediaPlayer.setSurface(mSurface);
					if (mCurrentVideo != null){
						mMediaPlayer.setDataSource(mCurrentVideo);
						mMediaPlayer.prepare();
						mPlayBtn.setVisibility(View.GONE);
					}
					mSurfaceReady = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Clearing the flag first makes playVideo skip preparing until a new surface
				// arrives. The player is detached before the Surface it draws into is released.
				mSurfaceReady = false;
				mMediaPlayer.setSurface(null);
				if (mSurface != null) {
					mSurface.release();
					mSurface = null;
				}
				// Returning true lets the TextureView release the SurfaceTexture.
				return true;
			}
		});
		
		findViewById(R.id.pv_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must already be set. The stored name returned by storeVideo is
				// passed to it, and the clip id given to playVideo is attached to the analytics
				// event.
				mListener.onVideoSaved(MediaHelpers.storeVideo(getContext(), mCurrentVideo, true));
				stopVideo();
				Map<String,String> cmap = new HashMap<String,String>();
				cmap.put("clip", mCurrentClipId);
				ParseAnalytics.trackEventInBackground("save", cmap);
			}
		});
	}
	
	/**
	 * The preview leaves its window only when its activity is destroyed, so the player goes too.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	public void setListener(VideoPreviewListener listener){
		mListener = listener;
	}
	
	/**
	 * Always records the path and clip id. When the surface is not ready yet, the surface callback
	 * prepares the stored path later. Exceptions are only printed, and the play button is hidden
	 * in either case.
	 */
	public void playVideo(String filename, String currentClip){
		mCurrentVideo = filename;
		mCurrentClipId = currentClip;
		if (mCurrentVideo != null && mSurfaceReady){
			try {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(filename);
				mMediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPlayBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Forgetting the path means a later surface callback will not reload this video. The null
	 * check covers calls made after the view has been detached.
	 */
	public void stopVideo(){
		mPlayBtn.setVisibility(View.VISIBLE);
		if (mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
		mCurrentVideo = null;
	}
	
	public void setActive(boolean set){
		// Deactivating pauses the player instead of resetting it, so the play button's start()
		// resumes from the same position. Activating only sets the flag.
		mActive = set;
		if (!mActive){
			mPlayBtn.setVisibility(View.VISIBLE);
			if (mMediaPlayer != null){
				mMediaPlayer.pause();
			}
		}
	}

	/**
	 * MediaController subclass whose constructors pass straight through; only show(int) is
	 * changed.
	 */
	public static class CustomMediaController extends MediaController {

	    public CustomMediaController(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public CustomMediaController(Context context, boolean useFastForward) {
	        super(context, useFastForward);
	    }

	    @SuppressWarnings("deprecation")
		public CustomMediaController(Context context) {
	        super(context);
	    }
	    
	    // Always shows the controller without auto-hide timeout
	    @Override
	    public void show (int timeout){
	    	super.show(0);
	    }
	}
}
