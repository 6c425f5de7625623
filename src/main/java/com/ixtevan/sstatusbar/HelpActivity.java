package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixtevan.smartcontrols.R;

/** The tutorial: how each feature is used, from help_layout. */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
	}

	public void finishActivity(View view) {
		finish();
	}
}
