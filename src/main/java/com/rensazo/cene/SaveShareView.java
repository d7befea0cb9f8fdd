/*
 * Shows the screen that follows a saved video. Its share button passes the path last given to
 * setCurrentVideo to MediaHelpers.shareVideo. Its other button sends the host back to its start.
 * Both click handlers cast the view's context, so the context must be an Activity, and a
 * CeneActivity for the second button.
 */
package com.rensazo.cene;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class SaveShareView extends LinearLayout {

	static private final String TAG = "SaveShareView";
	
	private String mCurrentVideo;

	public SaveShareView(Context context) {
		super(context);
		initComponent(context);
	}

	public SaveShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	protected void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.saveshareview, this, true);
		findViewById(R.id.ssv_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is read at click time, so it is null until setCurrentVideo has been
				// called.
				MediaHelpers.shareVideo((Activity) getContext(), mCurrentVideo);
			}
		});
		findViewById(R.id.ssv_makeAnother).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((CeneActivity)getContext()).gotoStart();
			}
		});
	}

	public void setCurrentVideo(String filename){
		mCurrentVideo = filename;
	}
}
