package com.ixtevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's text view, inflated from layouts. It keeps the platform's typeface: no font ships. */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
