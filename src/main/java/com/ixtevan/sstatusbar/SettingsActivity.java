/*
 * Mirrors three SettingsManager flags in checkboxes and writes each one back the moment it is
 * toggled, so nothing waits for onPause. The two storage actions call CommonUtil with the database
 * name and report the outcome in a toast.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.Constants;
import com.ixtevan.util.SettingsManager;

/**
 * App settings: vibrate and beep on a performed gesture, the notification icon, and backup and
 * restore of the profiles database on external storage. The preferences are not restored: they
 * hold the purchase state. After a restore the result is RESULT_OK, so MainActivity reloads the
 * profiles.
 */
public class SettingsActivity extends Activity {
	private Context context;
	private SettingsManager settings;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_layout);
		context = this;
		// The checkboxes take their first state from the stored settings.
		settings = new SettingsManager(context);
		((CheckBox) findViewById(R.id.gestureVibrateCheckbox)).setChecked(settings.isVibrate());
		((CheckBox) findViewById(R.id.gestureBeepCheckbox)).setChecked(settings.isBeep());
		((CheckBox) findViewById(R.id.notificationIconCheckbox)).setChecked(settings.isShowIcon());
	}

	public void finishActivity(View view) {
		finish();
	}

	public void gestureVibrate(View view) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.gestureVibrateCheckbox);
		// The handler flips the checkbox found by id and saves its new state; gestureBeep and
		// notificationIcon follow the same steps.
		checkBox.setChecked(!checkBox.isChecked());
		settings.setVibrate(checkBox.isChecked());
	}

	public void gestureBeep(View view) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.gestureBeepCheckbox);
		checkBox.setChecked(!checkBox.isChecked());
		settings.setBeep(checkBox.isChecked());
	}

	public void notificationIcon(View view) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.notificationIconCheckbox);
		checkBox.setChecked(!checkBox.isChecked());
		settings.setShowIcon(checkBox.isChecked());
	}

	public void backupProfiles(View view) {
		// The boolean result of the copy picks the toast; nothing else changes on failure.
		if (CommonUtil.backDBtoSD(context, Constants.DATABASE_NAME, false)) {
			Toast.makeText(context, "Profiles backed up", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "Backup failed. Check the storage and try again.", Toast.LENGTH_SHORT).show();
		}
	}

	public void restoreProfiles(View view) {
		if (CommonUtil.importDatabase(context, Constants.DATABASE_NAME, false)) {
			Toast.makeText(context, "Profiles restored", Toast.LENGTH_SHORT).show();
			// Set only after a successful import. A later failed restore on the same screen does
			// not undo it, so the caller still sees RESULT_OK.
			setResult(RESULT_OK);
		} else {
			Toast.makeText(context, "No backup found to restore.", Toast.LENGTH_SHORT).show();
		}
	}
}
