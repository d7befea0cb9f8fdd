/*
 * Shows a looping animated thumbnail for a clip. The bitmap loaded for a URL is a horizontal strip
 * of square frames. A handler steps a source offset through them every 250 ms, and onDraw scales
 * the current frame into a square view. A progress bar, if set, is hidden and released at the
 * first draw that has a bitmap.
 */
package com.rensazo.cene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ClipThumb extends ImageView {

	private String mUrl;
	private Bitmap mBmp;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect mSrcRect = new Rect();
    private Rect mDstRect = new Rect();
    private ProgressBar mProgress;
    private int mOffset;
    private Handler mAnimHandler = new Handler();
    /**
     * Id of the latest bitmap request. Callbacks carrying any other id are stale, and their
     * bitmaps are recycled.
     */
    private int mReqId;

	public ClipThumb(Context context) {
	    super(context);
	}

	public ClipThumb(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public ClipThumb(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public void setProgress(ProgressBar progress) {
		mProgress = progress;
	}

	public void setUrl(String url) {
		// The same URL is a no-op. A new or null URL stops the animation, frees the old bitmap and
		// shows the green fill until the new load arrives.
		if(url == null || !url.equals(mUrl)) {
			mAnimHandler.removeCallbacks(mAnimRunnable);

			if(mBmp != null) {
				mBmp.recycle();
				mBmp = null;
			}

			mOffset = 0;
			mUrl = url;
			// Request ids start at 1, so a load still under way for the old URL no longer matches.
			mReqId = 0;

			if(mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			}

			postInvalidate();

			if(url != null) {
				mReqId = MediaLoader.getBmp(url, new MediaLoader.MediaLoaderListener() {
					@Override
					public void onProgressUpdate(int id, int progress) { }

					@Override
					public void onFailed(int id) { }

					@Override
					public void onBmpCompleted(int id, Bitmap bmp) {
						if(mReqId == id) {
							mBmp = bmp;
							postInvalidate();
							animateThumb();
						} else {
							bmp.recycle();
						}
					}
				});
			}
		}
	}

	// Steps only while attached; onAttachedToWindow starts the steps again
	private void animateThumb() {
		if(getWindowToken() != null) {
			mAnimHandler.postDelayed(mAnimRunnable, 250);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(mBmp != null) {
			animateThumb();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mAnimHandler.removeCallbacks(mAnimRunnable);
		super.onDetachedFromWindow();
	}

	// Steps through the frames laid out side by side in the thumbnail strip
	private Runnable mAnimRunnable = new Runnable() {
		@Override
		public void run() {
			if(mBmp != null) {
				// Advances one frame, which is a square as wide as the strip is high. For a
				// 400x100 strip the offsets run 0, 100, 200, 300 and then wrap to 0.
				mOffset += mBmp.getHeight();
				if(mOffset >= mBmp.getWidth()) {
					mOffset = 0;
				}

				invalidate();
				animateThumb();
			}
		}
	};

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view, sized by the height
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mBmp != null) {
			if(mProgress != null) {
				mProgress.setVisibility(View.GONE);
				mProgress = null;
			}

			// The source is the square frame at mOffset, and the destination is a square the size
			// of the view's height.
			mSrcRect.left   = mOffset;
			mSrcRect.right  = mOffset + mBmp.getHeight();
			mSrcRect.top    = 0;
			mSrcRect.bottom = mBmp.getHeight();

			mDstRect.left   = 0;
			mDstRect.right  = getHeight();
			mDstRect.top    = 0;
			mDstRect.bottom = getHeight();

			canvas.drawBitmap(mBmp, mSrcRect, mDstRect, mPaint);
		} else {
			canvas.drawColor(Color.argb(255, 0, 127, 0));
		}
	}
}
