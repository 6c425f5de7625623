/*
 * A view that, on any touch, records through SettingsManager that ads are paused.
 */
package com.ixtevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AdCloseView extends View {

	private SettingsManager settings;
	public AdCloseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.settings = new SettingsManager(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		settings.setAdPaused(true);
		// Returning false leaves the touch unconsumed, so later events of the gesture are not
		// delivered to this view.
		return false;
	}
}
