/*
 * Edits the speaking-mode settings of the selected profile: an enable switch, announce-caller and
 * read-SMS options (with a nested read-content option), stop-on-shake, a charger condition and an
 * audio-route filter. onCreate copies each flag from the speaking bean held by SelectedProfileUtil
 * into its checkbox. The public View handlers flip a box and write its new state back to the bean.
 * onPause clears the route flag when no route is chosen and then calls updateChanges.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

public class SpeakingModeActivity extends Activity {

	/**
	 * Null if getInstance throws in onCreate; onPause checks for that before saving.
	 */
	private SelectedProfileUtil selProfile;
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
		setContentView(R.layout.speakingmode_activity_layout);

		try {
			context = this;
			settings = new SettingsManager(context);
			selProfile = SelectedProfileUtil.getInstance(context);

			// The bean is marked customized as soon as the screen opens.
			selProfile.getSpeakinModeBean().setCustomized(true);

			((CheckBox) findViewById(R.id.chargerConnectedCheckbox))
					.setChecked(selProfile.getSpeakinModeBean()
							.isChargerDockConnected());

			((CheckBox) findViewById(R.id.stopOnShakeCheckbox))
					.setChecked(selProfile.getSpeakinModeBean().isStopOnShake());

			Switch speakingSwitch = (Switch) findViewById(R.id.speakingModeSwitch);
			speakingSwitch.setChecked(selProfile.getSpeakinModeBean().isEnabled());
			speakingSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							selProfile.getSpeakinModeBean()
									.setEnabled(isChecked);
						}
					});

			((CheckBox) findViewById(R.id.readCallerCheckbox))
					.setChecked(selProfile.getSpeakinModeBean()
							.isReadCallerFlag());

			((CheckBox) findViewById(R.id.readSmsCheckbox)).setChecked(selProfile
					.getSpeakinModeBean().isReadSmsFlag());

			// The nested read-content option is shown only when SMS reading is on; otherwise it
			// keeps its layout default.
			if (selProfile.getSpeakinModeBean().isReadSmsFlag())
				findViewById(R.id.hiddenReadContentLayout)
						.setVisibility(View.VISIBLE);
			
			((CheckBox) findViewById(R.id.contentReadCheckbox)).setChecked(selProfile
					.getSpeakinModeBean().isReadSmsContentFlag());

			createRouteSection();
		} catch (AppException e) {
			e.printStackTrace();
			// Unlike a partial setup, any AppException closes the screen.
			finish();
		}

	}

	public void finishActivity(View view) {
		finish();
	}

	/**
	 * Restores the route block and one checkbox per stored route id when the route flag is set.
	 */
	private void createRouteSection() {
		if (selProfile.getSpeakinModeBean().isRouteFlag()) {
			routeSelectionVisiblity(true);
			((CheckBox) findViewById(R.id.routedViaTitleCheckbox))
					.setChecked(true);

			// Route ids: 16 = bluetooth, 2 = speaker, 8 = headset
			for (Integer id : selProfile.getSpeakinModeBean()
					.getSelectedRouteList()) {
				if (id == AudioManager.ROUTE_BLUETOOTH_A2DP)
					((CheckBox) findViewById(R.id.bluetoothCheckbox))
							.setChecked(true);
				else if (id == AudioManager.ROUTE_SPEAKER)
					((CheckBox) findViewById(R.id.speakerCheckbox))
							.setChecked(true);
				else if (id == AudioManager.ROUTE_HEADSET)
					((CheckBox) findViewById(R.id.headsetCheckbox))
							.setChecked(true);

			}
		}
	}

	/**
	 * The row tag must be a numeric route id string. Each CheckBox child is toggled to follow the
	 * change made through manageRouteItem.
	 */
	public void routeItemSelection(View view) {
		RelativeLayout layout = (RelativeLayout) view;
		selProfile.getSpeakinModeBean().manageRouteItem(
				Integer.valueOf((String) layout.getTag()));
		for (int i = 0; i <= layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof CheckBox)
				((CheckBox) child).toggle();
		}
	}

	public void routedSectionToggle(View view) {
		final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			routeSelectionVisiblity(false);
		} else {
			routeSelectionVisiblity(true);
		}

		// Posted so the scroll uses positions from after the show or hide; it stops 10 pixels
		// above the section header.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});
	}

	/**
	 * Keeps the block's visibility, the title box and the bean's route flag together.
	 */
	private void routeSelectionVisiblity(boolean isVisible) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		CheckBox appTitleCheck = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);

		if (isVisible) {
			hiddenLayout.setVisibility(RelativeLayout.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(RelativeLayout.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getSpeakinModeBean().setRouteFlag(isVisible);
	}

	public void readCallerToggle(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.readCallerCheckbox));
		checkbox.toggle();
		selProfile.getSpeakinModeBean().setReadCallerFlag(checkbox.isChecked());
	}

	/**
	 * Besides storing the flag, this shows or hides the read-content option so it matches.
	 */
	public void readSmsToggle(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.readSmsCheckbox));
		checkbox.toggle();
		selProfile.getSpeakinModeBean().setReadSmsFlag(checkbox.isChecked());
		if (checkbox.isChecked())
			findViewById(R.id.hiddenReadContentLayout)
					.setVisibility(View.VISIBLE);
		else
			findViewById(R.id.hiddenReadContentLayout)
					.setVisibility(View.GONE);
	}
	
	/**
	 * The read-content flag is stored even while SMS reading is off; only its row is hidden.
	 */
	public void readSmsContentToggle(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.contentReadCheckbox));
		checkbox.toggle();
		selProfile.getSpeakinModeBean().setReadSmsContentFlag(
				checkbox.isChecked());
	}

	
	public void chargerConnected(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.chargerConnectedCheckbox));
		checkbox.toggle();
		selProfile.getSpeakinModeBean().setChargerDockConnected(
				checkbox.isChecked());
	}
	
	/**
	 * Toggles the box by id and stores the stop-on-shake state.
	 */
	public void stopOnShake(View view) {
		CheckBox checkbox = ((CheckBox) findViewById(R.id.stopOnShakeCheckbox));
		checkbox.toggle();
		selProfile.getSpeakinModeBean().setStopOnShake(
				checkbox.isChecked());
	}
	@Override
	public void onResume() {
		super.onResume();
		// Ad loading follows the paused and purchased flags from settings.
		CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());

	}

	@Override
	public void onPause() {
		super.onPause();
		try {

			if (selProfile != null) {
				// An enabled route filter with no routes chosen is saved as off.
				if (CommonUtil.isNullOrEmpty(this.selProfile.getSpeakinModeBean()
						.getSelectedRouteList()))
					this.selProfile.getSpeakinModeBean().setRouteFlag(false);
				this.selProfile.updateChanges();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}

	}

}
