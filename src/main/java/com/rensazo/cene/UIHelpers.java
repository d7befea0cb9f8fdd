package com.rensazo.cene;

import android.app.Activity;
import android.graphics.Point;

public class UIHelpers {

	/**
	 * The size of the activity's display, in pixels.
	 */
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
