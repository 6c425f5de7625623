/*
 * Loads the selected profile's BatteryAlertBean into the screen's controls, and each handler edits
 * that bean in place; onPause then calls updateChanges on the profile. The switch also broadcasts
 * TRIGGER_ACTION when turned on. The tone is chosen through the system ringtone picker, whose
 * answer is stored as both a uri and a display title.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.BatteryAlertBean;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.Constants;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

/**
 * Settings screen for the battery-full alert: on/off, the battery-full check, a continuous tone
 * and the tone itself, picked with the ringtone picker. Changes are saved in onPause.
 */
public class BatteryAlertActivity extends Activity {
	/**
	 * Request code that onActivityResult matches to pick out the ringtone picker's answer.
	 */
	private static final int TONE_PICKER_REQUEST = 5;
	private Context context;
	private SettingsManager settings;
	private SelectedProfileUtil selProfile;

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
		setContentView(R.layout.battery_alert_layout);
		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);
			final BatteryAlertBean bean = selProfile.getBatteryAlertBean();
			// The bean is marked customized as soon as the screen opens, even if nothing else
			// changes, and this reaches updateChanges in onPause.
			bean.setCustomized(true);
			Switch alertSwitch = (Switch) findViewById(R.id.batteryAlertSwitch);
			alertSwitch.setChecked(bean.isEnabled());
			alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					bean.setEnabled(isChecked);
					// Only turning the alert on sends the broadcast; turning it off just clears
					// the flag.
					if (isChecked) sendBroadcast(new Intent(Constants.TRIGGER_ACTION));
				}
			});
			((CheckBox) findViewById(R.id.batteryFullTitleCheckbox)).setChecked(bean.isUpperLimitFlag());
			((CheckBox) findViewById(R.id.continuousAlertCheckbox)).setChecked(bean.isContinuos());
			showToneName();
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	public void finishActivity(View view) {
		finish();
	}

	public void batteryFullToggle(View view) {
		// The handler looks the checkbox up by id, flips it and stores the new state, so the bean
		// follows what is shown; continuousAlertToggle does the same.
		CheckBox checkBox = (CheckBox) findViewById(R.id.batteryFullTitleCheckbox);
		checkBox.setChecked(!checkBox.isChecked());
		selProfile.getBatteryAlertBean().setUpperLimitFlag(checkBox.isChecked());
	}

	public void continuousAlertToggle(View view) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.continuousAlertCheckbox);
		checkBox.setChecked(!checkBox.isChecked());
		selProfile.getBatteryAlertBean().setContinuos(checkBox.isChecked());
	}

	public void selectTone(View view) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Alert Tone");
		String toneUri = selProfile.getBatteryAlertBean().getToneUri();
		// A stored uri preselects the current tone; with none stored, no existing uri is passed.
		if (!CommonUtil.isNullOrEmpty(toneUri)) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(toneUri));
		}
		startActivityForResult(intent, TONE_PICKER_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an answer to another request leaves the stored tone as it was.
		if (requestCode == TONE_PICKER_REQUEST && resultCode == RESULT_OK && data != null) {
			// The picker answers no uri for "Silent": the alert then plays no tone.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String toneUri = "", toneName = "";
			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				toneUri = uri.toString();
				// The title comes from the ringtone when it can be resolved, otherwise from the
				// uri's last path segment.
				toneName = ringtone != null ? ringtone.getTitle(context) : uri.getLastPathSegment();
			}
			selProfile.getBatteryAlertBean().setToneUri(toneUri);
			selProfile.getBatteryAlertBean().setToneName(toneName);
			showToneName();
		}
	}

	private void showToneName() {
		// A null or empty name shows as Silent, which is what a pick without a uri stores.
		String toneName = selProfile.getBatteryAlertBean().getToneName();
		((CustomTextView) findViewById(R.id.slectToneSpinner)).setText(CommonUtil.isNullOrEmpty(toneName) ? "Silent" : toneName);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad call reads the pause and purchase flags afresh on each resume.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null when onCreate failed to get the profile, so there is nothing to save.
		if (selProfile != null) {
			try {
				selProfile.updateChanges();
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}
}
