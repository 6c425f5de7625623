/*
 * Builds a settings screen for the media profile of the selected profile, read from and written
 * back to the bean returned by getAirOnMediaBean(). onCreate fills every section from the bean:
 * the enable switch, volume steps, the gesture-to-action map, media apps, audio routes and the
 * tilt range. Click handlers from code and from the layout change the bean in place. onPause calls
 * updateChanges to save it. The bean is the only shared state. Views are rebuilt from it on
 * create, so a handler must change the bean and its view together.
 */
package com.ixtevan.sstatusbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtevan.bean.SelectedProfileUtil;
import com.ixtevan.service.ControllerService;
import com.ixtevan.smartcontrols.R;
import com.ixtevan.util.ActionMapperUtil;
import com.ixtevan.util.AppException;
import com.ixtevan.util.CommonUtil;
import com.ixtevan.util.CustomTextView;
import com.ixtevan.util.SettingsManager;
import com.ixtevan.util.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnMediaActivity extends Activity {

	/**
	 * Holds this activity; dialogs, toasts and the service intent use it.
	 */
	private Context context;
	private SettingsManager settings;
	LayoutInflater inflater;
	/**
	 * Row container for the media app list; addToAppList appends to it, so it must be set before
	 * createAppList runs.
	 */
	LinearLayout masterView;
	private SelectedProfileUtil selProfile;
	/**
	 * The angle view that angleListener writes live readings into, set just before the sensors are
	 * registered.
	 */
	private CustomTextView inclinedTextView;
	/**
	 * True while an angle reading is live. Both angle views share it, so the second tap on either
	 * view stops the reading and saves. onResume reads it to restart the sensors.
	 */
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onmedia_activity_layout);
		try {
			context = this;
			// Gives the accelerometer check and the ad flags used later.
			settings = new SettingsManager(context);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			masterView = (LinearLayout) findViewById(R.id.appListSection);
			selProfile= SelectedProfileUtil.getInstance(context);
			final Switch mediaSwitch = (Switch) findViewById(R.id.onMediaSwitch);
			// The switch starts from the stored enabled flag, before the listener is attached.
			mediaSwitch.setChecked(selProfile.getAirOnMediaBean().isEnabled());
			mediaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// Turning on also starts ControllerService. Turning off only clears the flag.
					if(isChecked){
						startService(new Intent(context,ControllerService.class));
					}
					selProfile.getAirOnMediaBean().setEnabled(isChecked);
				}
			});
			((CheckBox) findViewById(R.id.chargerConnectedCheckbox))
					.setChecked(selProfile.getAirOnMediaBean()
							.isChargerDockConnected());
			((CheckBox) findViewById(R.id.screenOffCheckbox)).setChecked(selProfile.getAirOnMediaBean()
					.isScreenOffFlag());
			// The app list needs inflater and masterView, which are set above, so this order
			// matters.
			createVolSection();
			createActionMapperSection();
			createAppList();
			// On the first visit the bean is not yet customized, so the app section is toggled
			// open and its scroll is skipped. Later toggles scroll because the flag is set just
			// after.
			if(!selProfile.getAirOnMediaBean().isCustomized()){
				appSelectionVisiblity(null);
			}
			selProfile.getAirOnMediaBean().setCustomized(true);
			createRouteSection();
			createInclinedSection();
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the activity's start to EasyTracker. onStop reports the stop.
		EasyTracker.getInstance(context).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(context).activityStop(this);
	}
	/**
	 * The latest magnetometer and accelerometer vectors, the rotation matrix built from them, and
	 * the orientation angles in radians.
	 */
	final float[] mValuesMagnet = new float[3];
	final float[] mValuesAccel = new float[3];
	final float[] mValuesOrientation = new float[3];
	final float[] mRotationMatrix = new float[9];

	SensorEventListener angleListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
				break;
			}

			SensorManager.getRotationMatrix(mRotationMatrix,
					null, mValuesAccel, mValuesMagnet);

			// Index 1 is the pitch in radians. Rounded to degrees and made positive, a pitch of
			// -0.785 rad shows as "45'".
			SensorManager.getOrientation(mRotationMatrix, mValuesOrientation);
			// Pitch angle in degrees
			inclinedTextView
					.setText(String
							.valueOf(
									Math.abs(Math.round(Math
											.toDegrees(mValuesOrientation[1]))))
							.concat("'"));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void createInclinedSection() {
		// Applies the stored flag. On a device without an accelerometer a stored true becomes
		// false, with a toast.
		inclinedSectionVisiblity(selProfile.getAirOnMediaBean().isInclinedFlag());

		final CustomTextView fromAngle = (CustomTextView) findViewById(R.id.fromAngleSpinner);
		final CustomTextView toAngle = (CustomTextView) findViewById(R.id.toAngleSpinner);

		final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Both views show the stored angle with a "'" suffix, which saveAngles strips before
		// parsing.
		fromAngle.setText(String.valueOf(selProfile.getAirOnMediaBean().getFromAngle())
				.concat("'"));
		toAngle.setText(String.valueOf(selProfile.getAirOnMediaBean().getToAngle()).concat(
				"'"));
		fromAngle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// First tap: this view becomes the live target and both sensors are registered.
				// Second tap: listening stops and both shown angles are parsed and stored. If no
				// sensor event arrived, the text is still the stored value. A non-numeric text
				// makes Integer.valueOf throw.
				if (isClicked) {
					sensorManager.unregisterListener(angleListener);
					saveAngles(fromAngle, toAngle);
				} else {
					inclinedTextView = fromAngle;
					registerAngleListener(sensorManager);
					Toast.makeText(context, "Click again to lock angle",
							Toast.LENGTH_SHORT).show();
				}
				// Flips the flag. It becomes true after the first tap and false again after the
				// locking tap.
				isClicked = !isClicked ? true : false;
			}
		});
		toAngle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same two-tap cycle as fromAngle, with toAngle as the live target.
				if (isClicked) {
					sensorManager.unregisterListener(angleListener);
					saveAngles(fromAngle, toAngle);
				} else {
					inclinedTextView = toAngle;
					registerAngleListener(sensorManager);
					Toast.makeText(context, "Click again to lock angle",
							Toast.LENGTH_SHORT).show();
				}
				isClicked = !isClicked ? true : false;
			}
		});

	}

	/**
	 * Only runs when routes are enabled. For each stored route id that matches the Bluetooth A2DP,
	 * speaker or headset constant, it checks that route's box. Any other id is ignored.
	 */
	private void createRouteSection() {
		if (selProfile.getAirOnMediaBean().isRouteFlag()) {
			routeSelectionVisiblity(true);
			((CheckBox) findViewById(R.id.routedViaTitleCheckbox)).setChecked(true);
			for (Integer routeId : selProfile.getAirOnMediaBean().getSelectedRouteList()) {
				if (routeId.intValue() == AudioManager.ROUTE_BLUETOOTH_A2DP) {
					((CheckBox) findViewById(R.id.bluetoothCheckbox)).setChecked(true);
					continue;
				}
				if (routeId.intValue() == AudioManager.ROUTE_SPEAKER) {
					((CheckBox) findViewById(R.id.speakerCheckbox)).setChecked(true);
					continue;
				}
				if (routeId.intValue() == AudioManager.ROUTE_HEADSET) {
					((CheckBox) findViewById(R.id.headsetCheckbox)).setChecked(true);
					continue;
				}
			}
		}
	}

	private void createVolSection() {
		// Each spinner shows its stored step, and a tap opens a choice dialog for it.
		final CustomTextView volUp = (CustomTextView) findViewById(R.id.volUpSpinner);
		volUp.setText(String.valueOf(selProfile.getAirOnMediaBean().getVolIncreaseStep()));
		volUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Volume Up Step");
				// The choices are steps 1 to 10. A step s sits at index s-1, so a stored step of 3
				// preselects index 2, and picking index 4 stores step 5.
				final CharSequence[] displayList = new CharSequence[] { "1", "2",
						"3", "4", "5", "6", "7", "8", "9", "10" };

				builder.setSingleChoiceItems(displayList, selProfile.getAirOnMediaBean()
						.getVolIncreaseStep() - 1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								selProfile.getAirOnMediaBean().setVolIncreaseStep(which + 1);
								volUp.setText(String.valueOf(selProfile.getAirOnMediaBean()
										.getVolIncreaseStep()));
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		final CustomTextView volDown = (CustomTextView) findViewById(R.id.volDownSpinner);
		volDown.setText(String.valueOf(selProfile.getAirOnMediaBean().getVolDecreaseStep()));

		volDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select Volume Down Step");
				final CharSequence[] displayList = new CharSequence[] { "1", "2",
						"3", "4", "5", "6", "7", "8", "9", "10" };

				builder.setSingleChoiceItems(displayList, selProfile.getAirOnMediaBean()
						.getVolDecreaseStep() - 1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								selProfile.getAirOnMediaBean().setVolDecreaseStep(which + 1);
								volDown.setText(String.valueOf(selProfile.getAirOnMediaBean()
										.getVolDecreaseStep()));
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});

		// Shows only the step controls for volume actions that are mapped now.
		handleVolSectionVisiblity();
	}

	/**
	 * Handler for the app section header, and called with null from onCreate. It flips the section
	 * to the state it is not in now.
	 */
	public void appSelectionVisiblity(View view) {
		final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenAppSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.appSelectionSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			appSelectionVisiblity(false);

		} else {
			appSelectionVisiblity(true);
		}
		if(selProfile.getAirOnMediaBean().isCustomized()){
			// The scroll is posted so it runs after the visibility change is handled, so getTop
			// gives the header's place. The -10 leaves 10 px above the header.
			scrollView.post(new Runnable() {
	            @Override
	            public void run() {
	                scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
	            }
	        });
		}
	}

	/**
	 * Shows or hides the app rows and sets the arrow to match: up when open, down when closed.
	 */
	private void appSelectionVisiblity(boolean isVisible) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenAppSelection);
		ImageView arrowView = (ImageView) findViewById(R.id.appTitleArrow);
		if (isVisible) {
			hiddenLayout.setVisibility(View.VISIBLE);
			arrowView.setImageResource(R.drawable.up_arrow_dark);
		} else {
			hiddenLayout.setVisibility(View.GONE);
			arrowView.setImageResource(R.drawable.down_arrow_dark);
		}
	}

	/**
	 * Layout click handler. It toggles the box, then stores the box's new state, so the bean and
	 * the view stay equal.
	 */
	public void scrrenOffSection(View view) {
		CheckBox screenOffCheck = (CheckBox) findViewById(R.id.screenOffCheckbox);
		screenOffCheck.toggle();
		selProfile.getAirOnMediaBean().setScreenOffFlag(screenOffCheck.isChecked());
	}

	/**
	 * Same toggle-then-store pattern for the charger or dock condition.
	 */
	public void chargerConnected(View view) {
		CheckBox checkbox = (CheckBox) findViewById(R.id.chargerConnectedCheckbox);
		checkbox.toggle();
		selProfile.getAirOnMediaBean().setChargerDockConnected(checkbox.isChecked());
	}

	/**
	 * The row's tag is a route id as a string. It is parsed, passed to manageRouteItem, and then
	 * the row's checkbox is toggled to match. A non-numeric tag throws NumberFormatException.
	 */
	public void routeItemSelection(View view) {
		RelativeLayout layout = (RelativeLayout) view;
		selProfile.getAirOnMediaBean().manageRouteItem(Integer.valueOf((String) layout.getTag()));
		for (int i = 0; i <= layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof CheckBox) {
				((CheckBox) child).toggle();
			}
		}
	}

	/**
	 * Opening or closing the routes section also sets the route flag, through
	 * routeSelectionVisiblity.
	 */
	public void routedSectionToggle(View view) {
		final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.routedViaSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			routeSelectionVisiblity(false);

		} else {
			routeSelectionVisiblity(true);
		}

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});

	}

	/**
	 * Visibility, title checkbox and the stored route flag always move together, so a closed
	 * section means routes are turned off.
	 */
	private void routeSelectionVisiblity(boolean isVisible) {
		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenRoutedSelection);
		CheckBox appTitleCheck = (CheckBox) findViewById(R.id.routedViaTitleCheckbox);
		if (isVisible) {
			hiddenLayout.setVisibility(View.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(View.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getAirOnMediaBean().setRouteFlag(isVisible);
	}

	/**
	 * Same toggle-and-scroll pattern as the route section, for the tilt range.
	 */
	public void inclinedSectionToggle(View view) {
		final RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
		final RelativeLayout appSelectionLayout = (RelativeLayout) findViewById(R.id.inclinedSection);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		if (hiddenLayout.getVisibility() == View.VISIBLE) {
			inclinedSectionVisiblity(false);

		} else {
			inclinedSectionVisiblity(true);
		}

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, appSelectionLayout.getTop() - 10);
			}
		});

	}

	/**
	 * A request to show is turned into hide when no accelerometer is present. The flag saved at
	 * the end is the value after that change.
	 */
	private void inclinedSectionVisiblity(boolean isVisible) {
		if (!settings.isAccelPresent()) {
			if (isVisible) {
				isVisible = false;
				Toast.makeText(context, "This feature is not supported by your Device!", Toast.LENGTH_SHORT).show();
			}
		}

		RelativeLayout hiddenLayout = (RelativeLayout) findViewById(R.id.hiddenInclinedSelection);
		CheckBox appTitleCheck = (CheckBox) findViewById(R.id.inclinedTitleCheckbox);
		if (isVisible) {
			hiddenLayout.setVisibility(View.VISIBLE);
			appTitleCheck.setChecked(true);
		} else {
			hiddenLayout.setVisibility(View.GONE);
			appTitleCheck.setChecked(false);
		}
		selProfile.getAirOnMediaBean().setInclinedFlag(isVisible);
	}

	/**
	 * Uses local inflater and masterView that shadow the fields, so this fills the mapper list and
	 * leaves the app list alone. The list is cleared first, so calling it again does not add
	 * duplicate rows.
	 */
	private void createActionMapperSection() throws AppException {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout masterView = (LinearLayout) findViewById(R.id.mapperListSection);
		masterView.removeAllViews();
		ActionMapperUtil actionMapper = ActionMapperUtil.getInstance(context);
		// Counts rows from 1, so the row whose count equals the map size is the last one. With 3
		// entries, the third row hides its separator.
		int i = 1;
		for (final Map.Entry<Integer, Integer> entry : selProfile.getAirOnMediaBean()
				.getMpActionGestureMapping().entrySet()) {
			RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(
					R.layout.mapper_layout, null);
			CustomTextView gestureNameView = (CustomTextView) inflatedView
					.findViewById(R.id.actionText);
			final CustomTextView actionNameView = (CustomTextView) inflatedView
					.findViewById(R.id.performActionSpinner);
			// Gesture and action ids become names through the maps in ActionMapperUtil.
			gestureNameView.setText(actionMapper.getGestureIdNamePair().get(entry.getKey()));
			actionNameView.setText(actionMapper.getActionIdNamePair().get(entry.getValue()));
			actionNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The gesture key and the action value of this entry are captured when the
						// row is built.
						displayActionDialog(actionNameView, entry.getKey(),
								entry.getValue());
					} catch (AppException e) {
						e.printStackTrace();
					}

				}
			});
			if (i == selProfile.getAirOnMediaBean().getMpActionGestureMapping().size()) {
				inflatedView.findViewById(R.id.profileSep1).setVisibility(View.GONE);
			}
			masterView.addView(inflatedView);
			i++;
		}
	}

	/**
	 * The dialog items follow the order of getPossibleActions, so index which maps straight to
	 * possibleActions.get(which). When the current action is not in that list, indexOf gives -1
	 * and no item starts checked.
	 */
	private void displayActionDialog(
			final CustomTextView actionNameView,
			final int gesture, final int action) throws AppException {
		final CharSequence[] displayArr = getDisplayArr();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an action to map");
		builder.setSingleChoiceItems(displayArr, selProfile.getAirOnMediaBean()
				.getPossibleActions().indexOf(action),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						actionNameView.setText(displayArr[which]);
						selProfile.getAirOnMediaBean().getMpActionGestureMapping().put(gesture,
								selProfile.getAirOnMediaBean().getPossibleActions().get(which));
						// The new action may add or remove a volume action, so the volume step
						// controls are recomputed.
						handleVolSectionVisiblity();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Shows the up and down step rows for the volume actions that are mapped. The whole step block
	 * is hidden only when neither is mapped. The separator between the rows shows only when both
	 * are. Example: only the increase action is mapped, so up is shown, down is hidden, the block
	 * is shown and the separator is hidden.
	 */
	private void handleVolSectionVisiblity() {
		boolean hideUpSection = false;
		boolean hideDownSection = false;
		// Action 4: volume up
		if (selProfile.getAirOnMediaBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.MEDIA_INCREASE_VOL)) {
			findViewById(R.id.volUpSection)
					.setVisibility(View.VISIBLE);
		} else {
			hideUpSection = true;
			findViewById(R.id.volUpSection).setVisibility(View.GONE);
		}

		// Action 5: volume down
		if (selProfile.getAirOnMediaBean().getMpActionGestureMapping().containsValue(ActionMapperUtil.MEDIA_DECREASE_VOL)) {
			findViewById(R.id.volDownSection)
					.setVisibility(View.VISIBLE);
		} else {
			hideDownSection = true;
			findViewById(R.id.volDownSection)
					.setVisibility(View.GONE);
		}

		if (hideUpSection && hideDownSection) {
			findViewById(R.id.volStepSection)
					.setVisibility(View.GONE);
		} else {
			findViewById(R.id.volStepSection)
					.setVisibility(View.VISIBLE);
		}

		if (hideUpSection || hideDownSection) {
			findViewById(R.id.volSep1).setVisibility(View.GONE);
		} else {
			findViewById(R.id.volSep1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds action names in the same order as getPossibleActions, as displayActionDialog needs
	 * for its index mapping.
	 */
	private CharSequence[] getDisplayArr() throws AppException {
		ActionMapperUtil mapperUtil = ActionMapperUtil.getInstance(context);
		List<String> displayList = new ArrayList<String>();
		for (int id : selProfile.getAirOnMediaBean().getPossibleActions()) {
			displayList.add(mapperUtil.getActionIdNamePair().get(id));
		}
		return displayList.toArray(new String[displayList.size()]);
	}

	private void createAppList() {
		// Finds the media apps for the stored package list. When that list is null or empty, each
		// found package is first passed to managePkgItem, so the rows built below start checked.
		final List<ResolveInfo> appList = CommonUtil.getMediaAppList(
				getPackageManager(), selProfile.getAirOnMediaBean().getSelectedPkgList());
		final List<String> mediaPkgList = new ArrayList<String>();
		if (CommonUtil.isNullOrEmpty(selProfile.getAirOnMediaBean().getSelectedPkgList())) {
			for (ResolveInfo resolveInfo : appList) {
				selProfile.getAirOnMediaBean().managePkgItem(
						resolveInfo.activityInfo.packageName);
			}
		}
		// Clears old rows before adding, so a rebuild does not duplicate them.
		masterView.removeAllViews();
		for (ResolveInfo resolveInfo : appList) {
			// mediaPkgList holds the packages listed, with those added from the dialog. The add
			// dialog offers every other installed app.
			mediaPkgList.add(resolveInfo.activityInfo.packageName);
			addToAppList(resolveInfo, false);
		}
		RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.addAppSection);
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The add dialog offers every installed app not yet listed. filteredInfos is
				// filled in the same order as appNameList, so the dialog index picks the matching
				// app.
				List<ResolveInfo> allApps = CommonUtil.getAllApps(getPackageManager());
				List<String> appNameList = new ArrayList<String>();
				final List<ResolveInfo> filteredInfos = new ArrayList<ResolveInfo>();
				for (ResolveInfo appInfo : allApps) {
					if (!mediaPkgList
							.contains(appInfo.activityInfo.packageName)) {
						appNameList.add(appInfo.loadLabel(getPackageManager())
								.toString());
						filteredInfos.add(appInfo);
					}
				}

				// Creating and Building the Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Select an App");
				final String[] appListArray = new String[appNameList.size()];

				builder.setSingleChoiceItems(
						appNameList.toArray(appListArray), -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(context,
										"WARNING: The added app will work only if it supports headset button controls", Toast.LENGTH_LONG).show();
								// The chosen app is added already selected, and it is recorded in
								// mediaPkgList so the next dialog leaves it out.
								addToAppList(filteredInfos.get(which), true);
								mediaPkgList.add(filteredInfos.get(which).activityInfo.packageName);
								dialog.dismiss();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Inflates one app row with icon, label and checkbox. The box starts checked when the package
	 * is in the stored list.
	 */
	private void addToAppList(final ResolveInfo resolveInfo, boolean select) {
		RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(
				R.layout.img_checkbox_layout, null);
		ImageView iconView = (ImageView) inflatedView
				.findViewById(R.id.appIcon);
		CustomTextView appNameView = (CustomTextView) inflatedView
				.findViewById(R.id.appName);
		final CheckBox checkbox = (CheckBox) inflatedView
				.findViewById(R.id.appCheckbox);
		if (selProfile.getAirOnMediaBean().getSelectedPkgList() != null && 
				selProfile.getAirOnMediaBean().getSelectedPkgList()
				.contains(resolveInfo.activityInfo.packageName)) {
			checkbox.setChecked(true);
		}
		iconView.setImageDrawable(resolveInfo.loadIcon(getPackageManager()));
		appNameView.setText(resolveInfo.loadLabel(getPackageManager()));
		inflatedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box toggles and managePkgItem is called in the same click, which keeps the
				// row and the stored list together.
				checkbox.toggle();
				selProfile.getAirOnMediaBean().managePkgItem(
						resolveInfo.activityInfo.packageName);
			}
		});
		// For apps added from the dialog, the row is selected at once with the same
		// toggle-and-record pair as a click.
		if (select) {
			checkbox.toggle();
			selProfile.getAirOnMediaBean().managePkgItem(
					resolveInfo.activityInfo.packageName);
		}
		masterView.addView(inflatedView);
	}

	/**
	 * Layout click handler that closes the screen. Saving happens in onPause.
	 */
	public void finishActivity(View view) {
		finish();
	}

	/**
	 * Starts live readings into inclinedTextView. One listener takes both accelerometer and magnetic
	 * events, so a single unregisterListener(angleListener) call removes both registrations.
	 */
	private void registerAngleListener(SensorManager sensorManager) {
		sensorManager.registerListener(angleListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(angleListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stores both shown angles, whichever view locked them. The text is digits plus the "'"
	 * suffix, so "45'" is saved as 45.
	 */
	private void saveAngles(CustomTextView fromAngle, CustomTextView toAngle) {
		// Both values are parsed, not only the view just locked. A text without digits makes
		// Integer.valueOf throw.
		selProfile.getAirOnMediaBean().setFromAngle(Integer.valueOf(fromAngle.getText().toString().replace("'", "")));
		selProfile.getAirOnMediaBean().setToAngle(Integer.valueOf(toAngle.getText().toString().replace("'", "")));
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Ads are loaded using the paused and purchased flags from settings.
		 CommonUtil.loadAds(this, settings.isAdPaused(), settings.isPurchased());
		// An angle still being measured goes on measuring.
		if (isClicked) {
			registerAngleListener((SensorManager) getSystemService(SENSOR_SERVICE));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(angleListener);
		// Guarded in case onCreate stopped before selProfile was assigned.
		if (selProfile != null) {
			try {
				// An enabled route section with no route chosen is saved as routes off.
				if(CommonUtil.isNullOrEmpty(selProfile.getAirOnMediaBean().getSelectedRouteList())){
					selProfile.getAirOnMediaBean().setRouteFlag(false);
				}
				// Saves all changes made on this screen. A failure is only printed, so the edits
				// are lost without notice.
				selProfile.updateChanges();
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}
}
