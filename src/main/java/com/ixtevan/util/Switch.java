package com.ixtevan.util;

import android.content.Context;
import android.util.AttributeSet;

/** The app's on/off switch, inflated from layouts; the platform's Switch does the work. */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
