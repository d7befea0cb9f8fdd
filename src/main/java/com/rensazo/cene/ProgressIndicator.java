/*
 * A simple view that fills a bar from its left edge in proportion to a position over a length.
 * Each call to setValues stores both values and redraws the view.
 */
package com.rensazo.cene;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIndicator extends View {

	private Paint mBarPaint;
	private float mPos = 0;
	private float mLen = 100;
	
	public ProgressIndicator(Context context) {
		super(context);
		init(context);
	}
	
	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@SuppressWarnings("unused")
	public ProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context){
		mBarPaint = new Paint();
		mBarPaint.setColor(context.getResources().getColor(R.color.progress_indicator));
		mBarPaint.setStyle(Paint.Style.FILL);
	}

	public void setValues(float pos, float len){
		mPos = pos;
		mLen = len;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPos > 0 && mLen > 0){
			// The bar is drawn only when both values are positive, so setValues(0, 0) clears it.
			// For example, a position of 250 over a length of 1000 on a 400-pixel-wide view fills
			// 400 * 250 / 1000 = 100 pixels.
			canvas.drawRect(0, 0, getWidth() * mPos / mLen, getHeight(), mBarPaint);
		}
	}
}
